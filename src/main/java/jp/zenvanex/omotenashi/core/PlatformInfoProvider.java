/*
 * Supplies the FCM library version string; PlatformDefaultInfoProvider implements it.
 */
package jp.zenvanex.omotenashi.core;

public interface PlatformInfoProvider {
  String getFcmVersion();
}
