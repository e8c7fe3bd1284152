/*
 * Exposes Android window, orientation, notification, storage, sharing and sign-in features to
 * React Native JavaScript as the CycomiPluginModule native module. The constructor runs a_2.c and
 * registers the module for activity results and host lifecycle, so resume and pause are re-emitted
 * to JS as events and activity results go to k_2.f. Many methods fetch the current Activity first
 * and return quietly, or reject with ACTIVITY_IS_NULL, when there is none, and they post view and
 * window changes to the UI thread. Apple sign-in keeps its pending Promise in a static field until
 * the callback registered with d_2 settles it. Activities started directly here go through one of
 * three static wrappers that log and call BrandSafetyUtils.detectAdClick first.
 */
package com.zenvanex.cycomi.cycomiPlugin;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.v_2;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CycomiPluginModule extends ReactContextBaseJavaModule implements ActivityEventListener, LifecycleEventListener {

    @Override
    public String getName() {
        // JS reaches this module under this name in NativeModules.
        return "CycomiPluginModule";
    }
    /**
     * Holds the pending loginApple promise so the anonymous b_2 callback can settle it. Being
     * static, it is one slot shared by all instances, and every path that settles it resets it to
     * null, so a callback that arrives later finds nothing and returns.
     */
    static Promise callbackPromise;

    public CycomiPluginModule(ReactApplicationContext reactContext) {
        super(reactContext);

        a_2.c(reactContext);
        // Without these registrations, activity results would not reach k_2.f and the onHost*
        // methods below would never run.
        reactContext.addActivityEventListener(this);
        reactContext.addLifecycleEventListener(this);

    }

    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    @Override
    public Map<String, Object> getConstants() {
        // The values are taken at the moment React Native asks for constants, so hasCutout and the
        // navigation bar height reflect whichever Activity is current then, falling back to false
        // and 0 when there is none.
        HashMap<String, Object> _map = new HashMap<>();
        _map.put("_hasCutout", hasCutout());
        Context _reactContext = getReactApplicationContext();
        // Looks up the platform's landscape status bar dimen by name; an identifier of 0 means the
        // resource is absent, which yields 0 instead of v_2.b of its size.
        int _resourceId = _reactContext.getResources().getIdentifier("status_bar_height_landscape", "dimen", "android");
        float _statusBarHeightLandscape = _resourceId > 0 ? v_2.b(_reactContext.getResources().getDimensionPixelSize(_resourceId)) : 0;
        _map.put("_statusBarHeightLandscape", _statusBarHeightLandscape);
        _map.put("_navigationBarHeight", getNavigationBarHeight());
        return _map;
    }


    @Override
	public void onHostResume() {
        // Resume and pause each reach JS as an event of the same name with an empty map, while
        // onHostDestroy emits nothing.
        sendEvent(getReactApplicationContext(),"onHostResume",Arguments.createMap() );
	}

	@Override
	public void onHostPause() {
        sendEvent(getReactApplicationContext(),"onHostPause",Arguments.createMap() );
	}

	@Override
	public void onHostDestroy() {
	}

    private void sendEvent(ReactApplicationContext context, String eventName, @Nullable WritableMap params) {
        // Listeners in JS subscribe to these by event name on DeviceEventEmitter.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);

    }

    /**
     * Visibility flags that setImmersiveMode applies, and that its listener compares against.
     */
    private static final int UI_FLAG_IMMERSIVE = 4866;
    @ReactMethod
    public void jumpToNotificationSetting() {
        final Activity _activity = getCurrentActivity();
        if(_activity == null) return;

        // The package goes under the older app_package and app_uid keys as well as the
        // android.provider key, so the settings screen finds it whichever key it reads.
        Intent _intent = new Intent();
        _intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        _intent.putExtra("app_package", _activity.getPackageName());
        _intent.putExtra("app_uid", _activity.getApplicationInfo().uid);
        _intent.putExtra("android.provider.extra.APP_PACKAGE", _activity.getPackageName());
        // The intent starts only when some activity handles the action; otherwise the call does
        // nothing rather than failing to start.
        if(_intent.resolveActivity(_activity.getPackageManager()) != null){
            safedk_Activity_startActivity(_activity, _intent);
        }

    }

    @ReactMethod
    public void cancelAllLocalNotifications() {
        // cancelAll removes every notification this app has posted, not only ones scheduled
        // locally.
        Context _context = getReactApplicationContext();
        if (_context == null) return;

        ((NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    // ブラウザでの外部リンク表示
    @ReactMethod
    public void officialFacebook(){
        // Opens the fixed page in an external app through launchBrowser, as officialTwitter does
        // with its own page.
        launchBrowser("https://www.facebook.com/examplepage/");
    }
    @ReactMethod
    public void officialTwitter(){
        launchBrowser("https://twitter.com/exampleaccount/");
    }

    @ReactMethod
    public void setRootViewBackgroundColor(float red, float green, float blue, float alpha) {
        final Activity activity = getCurrentActivity();
        if (activity != null) {
            // Components are expected in 0..1, then scaled to 0..255 and truncated, so (1, 0.5, 0,
            // 1) gives argb(255, 255, 127, 0).
            final int color = Color.argb((int)(255*alpha), (int)(255*red), (int)(255*green), (int)(255*blue));
            // The decor view may only be changed on the UI thread, whereas React methods run on
            // the module thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.getWindow().getDecorView().setBackgroundColor(color);
                }
            });
        }
    }

    @ReactMethod
    public void forcePortraitOrientation() {
        Activity _activity = getCurrentActivity();
        if (_activity != null) {
            // Locks the activity to portrait until another orientation request replaces it;
            // forceLandscapeOrientation locks to landscape the same way.
            _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @ReactMethod
    public void forceLandscapeOrientation() {
        Activity _activity = getCurrentActivity();
        if (_activity != null) {
            _activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private boolean hasCutout() {
        // Returns true only on Android P or later, with a current Activity whose root window
        // insets report a display cutout. The insets are null before the decor view is attached,
        // which gives false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }

        Activity _activity = getCurrentActivity();
        if (_activity == null) {
            return false;
        }

        WindowInsets _look = _activity.getWindow().getDecorView().getRootWindowInsets();
        if (_look == null) {
            return false;
        }

        return _look.getDisplayCutout() != null;
    }

    @ReactMethod
    public void enableLayoutInCutout(boolean enabled, Promise promise) {
        // layoutInDisplayCutoutMode does not exist before Android P, so older devices are
        // rejected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            promise.reject("SDK_VERSION_LOWER_THAN_TARGET", "android P 以上の端末だけ使えます。");
            return;
        }

        Activity _activity = getCurrentActivity();
        if (_activity == null) {
            promise.reject("ACTIVITY_IS_NULL", "getCurrentActivity() returned null.");
            return;
        }

        // Without a cutout nothing changes and the promise resolves at once. With one, SHORT_EDGES
        // lets content extend into the cutout area, DEFAULT restores the platform behaviour, and
        // the promise resolves only after setAttributes has run on the UI thread.
        if (hasCutout()) {
            UiThreadUtil.runOnUiThread(new Runnable() {
                public void run() {
                    Window _window = _activity.getWindow();
                    WindowManager.LayoutParams _attrib = _window.getAttributes();
                    _attrib.layoutInDisplayCutoutMode = enabled ?
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES :
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;

                    // Setting the attributes again is what applies the changed mode to the window.
                    _window.setAttributes(_attrib);
                    promise.resolve(null);
                }
            });
        } else {
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void setImmersiveMode(boolean enabled, Promise promise) {
        Activity _activity = getCurrentActivity();
        if (_activity == null) {
            promise.reject("ACTIVITY_IS_NULL", "getCurrentActivity() returned null.");
            return;
        }

        // Enabling sets the flags and installs a listener. Disabling clears all flags and removes
        // that listener so it stops re-applying them.
        if (enabled) {
            UiThreadUtil.runOnUiThread(new Runnable() {
                public void run() {
                    final View _decorView = _activity.getWindow().getDecorView();
                    _decorView.setSystemUiVisibility(UI_FLAG_IMMERSIVE);
                    _decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Whenever the system changes visibility, for example by showing the
                            // bars again, any value other than the exact flag set is reset to it,
                            // which keeps the mode on until it is disabled.
                            if(visibility != UI_FLAG_IMMERSIVE ) {
                                _decorView.setSystemUiVisibility(UI_FLAG_IMMERSIVE);
                            }
                        }
                    });
                    // The promise resolves from the UI thread after the flags are set, not when
                    // this method returns.
                    promise.resolve(null);
                }
            });
        } else {
            UiThreadUtil.runOnUiThread(new Runnable() {
                public void run() {
                    final View _decorView = _activity.getWindow().getDecorView();
                    _decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    _decorView.setOnSystemUiVisibilityChangeListener(null);
                    promise.resolve(null);
                }
            });
        }

    }

    /**
     * Converts the platform navigation_bar_height dimen from pixels to density-independent units
     * by dividing by density and truncating. For example, 126 px at density 3.0 gives 42, and 144
     * px at 2.75 gives 52. No Activity or no such resource gives 0.
     */
    private int getNavigationBarHeight() {
        Activity _activity = getCurrentActivity();
        if (_activity == null) {
            return 0;
        }

        Resources _resource = _activity.getWindow().getDecorView().getResources();
        int _resourceId = _resource.getIdentifier("navigation_bar_height", "dimen", "android");
        if (_resourceId > 0) {
            float _rate = _resource.getDisplayMetrics().density;
            return (int)(_resource.getDimensionPixelSize(_resourceId) / _rate);
        }

        return 0;
    }

    @ReactMethod
    public void getNavigationBarHeightV510(Promise promise) {
        // Uses the same conversion as getNavigationBarHeight, but measures at call time and
        // rejects, instead of returning 0, when there is no Activity or no resource.
        Activity _activity = getCurrentActivity();
        if (_activity == null) {
            promise.reject("ACTIVITY_IS_NULL", "getCurrentActivity() returned null.");
            return;
        }

        Resources _resource = _activity.getWindow().getDecorView().getResources();
        int _resourceId = _resource.getIdentifier("navigation_bar_height", "dimen", "android");
        if (_resourceId > 0) {
            float _rate = _resource.getDisplayMetrics().density;
            promise.resolve((int)(_resource.getDimensionPixelSize(_resourceId) / _rate));
            return;
        }

        promise.reject("ROSOURECE_IS_INVALID", "invalid resource ID");
    }

    @ReactMethod
    public void launchComic() {
        Activity _activity = getCurrentActivity();
        if (_activity == null) {
            return;
        }
        // The intent targets CycomiPluginComicActivity but is started from the application
        // context, which requires FLAG_ACTIVITY_NEW_TASK because no existing task is implied.
        Application _application = _activity.getApplication();
        Intent intent = new Intent( _application, CycomiPluginComicActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        safedk_Context_startActivity(getReactApplicationContext(), intent);
    }

    @ReactMethod
	public void saveContactId(int contactId){
		// The id is stored as its decimal string, so 42 becomes "42".
		i_2.e( Integer.toString(contactId) );
	}
    @ReactMethod
	public void getContactId(Callback callback){
        // A React Native callback can be invoked only once, so each getter here answers with a
        // single invoke.
        callback.invoke(i_2.b() );
    }
    @ReactMethod
    public void setTutorial(boolean viewed){
        i_2.f( viewed );
    }

    @ReactMethod
    public void getTutorial(Callback callback){
        callback.invoke(i_2.c() );
    }

    @ReactMethod
    public void deleteContactId(){
        i_2.a();
    }

    @ReactMethod
    public void getQuality(Callback callback){
        callback.invoke(i_2.d() );
    }

    @ReactMethod
    public void showToast(String mes){

        l_2.a(getReactApplicationContext(), mes);
    }

    @ReactMethod
    public void isRooted(Callback callback){
        // Reports true whenever exec of "su" starts a process, which is then destroyed. Only an
        // IOException from exec maps to false.
        try{
            Runtime.getRuntime().exec("su").destroy();
            callback.invoke(true);

        } catch (IOException e) {
            callback.invoke(false);
        }
    }

    @ReactMethod
    public void getVersionName(Callback callback){
        // getStartParams passes the same j_2.k() value as its second argument.
        callback.invoke(j_2.k() );
    }

    @ReactMethod
    public void getStartParams(Callback callback){
        // JS receives seven arguments: the six j_2 values in the order j, k, h, g, i, f, then an
        // empty array.
        callback.invoke(j_2.j(), j_2.k(), j_2.h(), j_2.g(), j_2.i(), j_2.f(), Arguments.createArray() );
    }

    @ReactMethod
    public void getAdvertisingId(Promise promise) {
        try {
            // getAdvertisingIdInfo blocks and must not run on the main thread; React methods run
            // on the module thread.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(getReactApplicationContext());
            if(info != null) {
                // When the user has limited ad tracking, the id is withheld and the promise
                // rejects instead.
                if(info.isLimitAdTrackingEnabled()) {
                    promise.reject("getAdvertisingId","Limit Ad Tracking Enabled.");
                } else {
                    String address = info.getId();
                    promise.resolve(address);
                }
            } else {
                promise.reject("getAdvertisingId","getAdvertisingIdInfo is null");
            }
        } catch (Exception e) {
            // Any failure from the lookup rejects with the exception message as the code.
            promise.reject(e.getMessage(),"getAdvertisingId Error");

        }
    }

    @ReactMethod
    public void getAvailableStorageBytes(Promise promise) {
        // Free space on the data partition is computed as available blocks times block size,
        // multiplied as longs. For example, 1,000,000 blocks of 4096 bytes give 4,096,000,000,
        // which is beyond int range. The result is sent as a double because bridge numbers are
        // doubles.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        promise.resolve((double)(statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong()));
    }

    @ReactMethod
    public void getBase64ImageData(String base64EncodedData,Promise promise) {

        try {
            Context context = getCurrentActivity();
            if(context == null) {
                promise.reject("ACTIVITY_IS_NULL","getBase64ImageData Error");
                return;
            }
            // The temporary file sits in the activity's files directory, named with the current
            // epoch milliseconds plus .png.
            String fileName = new Date().getTime()+".png";
            File file = g_2.d(context.getFilesDir(), fileName);
            // g_2.a receives the input string and the file from g_2.d before the file is read back
            // below.
            g_2.a(base64EncodedData,file);
            InputStream inputStream = new FileInputStream(file);//You can get an inputStream using any IO API
            byte[] bytes;
            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                // Copies the file into memory 8192 bytes at a time, and the finally block closes
                // the stream even when a read throws.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            } finally {
                inputStream.close();
            }
            bytes = output.toByteArray();
            // Base64.DEFAULT wraps its output at 76 characters and ends it with a newline.
            String encodedString = Base64.encodeToString(bytes, Base64.DEFAULT);
            // The file is removed only once the read has succeeded, and the promise then resolves
            // with the encoded bytes.
            if(file.exists()){
                file.delete();
            }
            promise.resolve(encodedString);
        } catch (IOException e) {
            promise.reject(e.getMessage(),"getBase64ImageData Error");

        }
    }

    @ReactMethod
    public void isScreenCaptured(Callback callback) {
        callback.invoke(java.lang.Boolean.FALSE);
    }

    // クリップボードにコピーする関数
    @ReactMethod
    public void copyClipboard(String label, String text){
        k_2.b(getReactApplicationContext(), label, text );

    }

    //Facebookに投稿
    @ReactMethod
    public void postFacebook(String message, String url, String linkUrl ){
        // Unlike postLine and postTwitter, which use the application context, this needs an
        // Activity and returns silently when there is none.
        final Activity _activity = getCurrentActivity();
        if(_activity == null) return;

        k_2.g(_activity, message, url, linkUrl);
    }

    //Lineに投稿
    @ReactMethod
    public void postLine(String message, String imageUrl ){
        k_2.h(getReactApplicationContext(), message, imageUrl );
    }

    //Twitterに投稿
    @ReactMethod
    public void postTwitter(String message, String url){
        k_2.i(getReactApplicationContext(), message, url );
    }


    // シェアのポップアップ
    @ReactMethod
    public void sharePopup(String message, String url, String appLink){

        // The current Activity is passed to k_2.j as it is, which may be null.
        k_2.j(getCurrentActivity(), message, url, appLink );
    }
    // ブラウザでの外部リンク表示
    @ReactMethod
    public void launchBrowser(String url){
        // Any string is parsed into a VIEW intent, and FLAG_ACTIVITY_NEW_TASK is needed because
        // the start comes from the application context, not an Activity.
        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        safedk_Context_startActivity(getReactApplicationContext(), intent2);
    }

    // シェアプラグインを利用したTwitterログイン
    @ReactMethod
    public void loginTwitter(Promise promise){
        // The promise goes to k_2.e with both contexts, and its outcome is decided there.
        k_2.e(promise, getReactApplicationContext(), getCurrentActivity() );
    }



    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every activity result React Native delivers to this module is forwarded unchanged to
        // k_2.f.
        k_2.f(activity, requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {

    }
    @ReactMethod
    public final void loginApple(ReadableMap arguments,  Promise promise) {
        // Any earlier pending promise is replaced here, so only the latest call can still be
        // settled.
        CycomiPluginModule.callbackPromise = promise;
        String clientId = arguments.getString("clientId");
        String redirectUri = arguments.getString("redirectUri");
        // clientId または redirectUri が null だと Promise から reject する
        if ((clientId == null) || (redirectUri == null)) {
            if (CycomiPluginModule.callbackPromise == null) { return; }

            CycomiPluginModule.callbackPromise.reject("Required", "Does not set required paramaters");
            CycomiPluginModule.callbackPromise = null;
            return;
        }

        // A fresh random UUID is built into the configuration alongside clientId and redirectUri,
        // so each attempt carries a distinct value.
        o_2 configuration = new o_2(clientId, redirectUri, UUID.randomUUID().toString());

        Activity _activity = getCurrentActivity();
        if (_activity == null) {
            CycomiPluginModule.callbackPromise.reject("ACTIVITY_IS_NULL", "getCurrentActivity() returned null.");
            CycomiPluginModule.callbackPromise = null;
            return;
        }
        Intent intent = new Intent(_activity,CycomiPuluginAppleWebViewActivity.class);
        // The configuration travels as a Serializable extra, which the activity reads back in
        // onStart.
        intent.putExtra("configuration", configuration);

        // The callback is registered under d_2.a, the same code the web view activity passes to
        // d_2.c when it finishes, and that code also serves as the request code.
        Integer requestCode = d_2.a;
        d_2.b(requestCode, new b_2() {
            @Override
            public void a(c_2 error) {
                if (CycomiPluginModule.callbackPromise == null) { return; }

                // The error's a and b fields become the reject code and message.
                CycomiPluginModule.callbackPromise.reject(error.a, error.b);
                CycomiPluginModule.callbackPromise = null;
            }

            @Override
            public void b(e_2 result) {
                if (CycomiPluginModule.callbackPromise == null) { return; }

                // Resolves with whatever result.a() returns.
                CycomiPluginModule.callbackPromise.resolve(result.a());
                CycomiPluginModule.callbackPromise = null;
            }
        });
        safedk_Activity_startActivityForResult(_activity, intent, requestCode);
    }

    /**
     * Each of these three wrappers logs the call, returns without starting anything when the
     * intent is null, and passes the intent to BrandSafetyUtils.detectAdClick before the real
     * start call.
     */
    public static void safedk_Activity_startActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null)
            return;
        
        BrandSafetyUtils.detectAdClick(intent, "com.facebook.react");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Used by jumpToNotificationSetting; loginApple uses the startActivityForResult wrapper above.
     */
    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        
        BrandSafetyUtils.detectAdClick(intent, "com.facebook.react");
        activity.startActivity(intent);
    }

    /**
     * Used by launchComic and launchBrowser, whose intents carry FLAG_ACTIVITY_NEW_TASK for the
     * non-Activity context.
     */
    public static void safedk_Context_startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        
        BrandSafetyUtils.detectAdClick(intent, "com.facebook.react");
        context.startActivity(intent);
    }

}
