/*
 * Registers the native view CycomiPluginWebView with React Native, creating m_2 instances and
 * routing JS props to them. The apiurl, weburl and webviewWhiteList props go straight to the
 * view's setters, while source loads its uri through ReactNativeNetworkBridge.webviewLoadUrl.
 * Three navigation events are exported so JS receives them through the onShouldNavigate,
 * onShouldNavigateUrlScheme and onShouldNavigateWebPageUrl props.
 */
package com.zenvanex.cycomi.cycomiPlugin;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.r0_2;
import com.safedk.android.internal.partials.ReactNativeNetworkBridge;

import java.util.Map;

public class CycomiPluginWebViewManager extends SimpleViewManager<m_2> {

	public static final String REACT_CLASS = "CycomiPluginWebView";
	public static final String EVENT_SHOULD_NAVIGATE = "onShouldNavigateEvent";
	public static final String EVENT_SHOULD_NAVIGATE_URL_SCHEME = "onShouldNavigateUrlSchemeEvent";
	public static final String EVENT_SHOULD_NAVIGATE_WEB_PAGE_URL = "onShouldNavigateWebPageUrl";

	public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected m_2 createViewInstance(r0_2 reactContext) {
		return new m_2(reactContext);
		}

	@q7.a_2(name = "apiurl")
	public void setApiurl(m_2 view, String apiurl) {
		view.setApiurl(apiurl);
		}

	@q7.a_2(name = "weburl")
	public void setWeburl(m_2 view, String weburl) {
		view.setWeburl(weburl);
		}

	@q7.a_2(name = "webviewWhiteList")
	public void setWebviewWhiteList(m_2 view, ReadableArray webviewWhiteList) {
		view.setWebviewWhiteList(webviewWhiteList);
		}
	@q7.a_2(name = "source")
	public void setSource(m_2 view, ReadableMap source) {
		// A missing or null uri leaves the current page as it is.
		if (!source.hasKey("uri")) return;
		if (source.isNull("uri")) return;

		String url = source.getString("uri");

		// Skipping a uri that equals the current URL keeps a re-render with an unchanged source
		// from reloading the page.
		String previousUrl = view.getUrl();
		if (previousUrl != null && previousUrl.equals(url)) {
		  return;
		}
		ReactNativeNetworkBridge.webviewLoadUrl(view, url);

		}

	@Override
	public Map getExportedCustomDirectEventTypeConstants() {
		// Each native event name is paired with a registrationName entry that names the JS prop
		// receiving it.
		return a7.e_2.f(
			EVENT_SHOULD_NAVIGATE, a7.e_2.d("registrationName", "onShouldNavigate"),
			EVENT_SHOULD_NAVIGATE_URL_SCHEME, a7.e_2.d("registrationName", "onShouldNavigateUrlScheme"),
			EVENT_SHOULD_NAVIGATE_WEB_PAGE_URL, a7.e_2.d("registrationName", "onShouldNavigateWebPageUrl")
		);
	}


}
