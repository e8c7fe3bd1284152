/*
 * Reports the Firebase Messaging library version for the PlatformInfoProvider contract. It first
 * reads the "version" key from firebase-messaging.properties through the library's own class
 * loader. It falls back to a reflective read of BuildConfig.VERSION_NAME only when that file is
 * absent. Each failure path logs and returns an empty string instead of throwing.
 */
package jp.zenvanex.omotenashi.core;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

public class PlatformDefaultInfoProvider implements PlatformInfoProvider {
  @Override
  public String getFcmVersion() {
    ClassLoader classLoader = FirebaseMessaging.class.getClassLoader();
    if (classLoader == null) {
      OmoteLog.e("ClassLoader not found.");
      return "";
    }

    Properties properties = new Properties();
    // Try-with-resources closes the stream on every exit, including the early return for the
    // fallback.
    try (InputStream input = classLoader.getResourceAsStream(
        "firebase-messaging.properties")) {
      if (input == null) {
        OmoteLog.w("Property file not found.");
        // Only a missing file triggers the fallback; a load error or a missing key returns ""
        // without trying BuildConfig.
        return getFCMVersionFromBuildConfig();
      }
      properties.load(input);
    } catch (IOException e) {
      OmoteLog.w("Property file load exception.");
      OmoteLog.printStackTrace(e);
      return "";
    }

    String retval = properties.getProperty("version");
    if (retval == null) {
      OmoteLog.w("no version info in Property file");
      return "";
    }

    return retval;
  }

  private String getFCMVersionFromBuildConfig() {
    try {
      Class<?> clazz = Class.forName("com.google.firebase.messaging.BuildConfig");
      Field field = clazz.getField("VERSION_NAME");
      // Checking the type first ensures a non-String constant is rejected rather than converted
      // with toString.
      if (!String.class.equals(field.getType())) {
        OmoteLog.e("field is not string : com.google.firebase.messaging.BuildConfig.VERSION_NAME");
        return "";
      }
      // VERSION_NAME is read as a static field, so the object argument is ignored by Field.get.
      Object data = field.get(clazz);
      if (data == null) {
        OmoteLog.e("can not get field : com.google.firebase.messaging.BuildConfig.VERSION_NAME");
        return "";
      }
      return data.toString();
    } catch (ClassNotFoundException e) {
      OmoteLog.e("class not found : com.google.firebase.messaging.BuildConfig");
      return "";
    } catch (NoSuchFieldException e) {
      OmoteLog.e("field not found : com.google.firebase.messaging.BuildConfig.VERSION_NAME");
      return "";
    } catch (IllegalAccessException e) {
      OmoteLog.e("Illegal Access : com.google.firebase.messaging.BuildConfig.VERSION_NAME");
      return "";
    }
  }
}
