/*
 * Runs Sign in with Apple inside a WebView activity and reports the outcome back through d_2.
 * onStart reads the o_2 configuration from the launching intent, hands it and this activity, as
 * the n_2 listener, to AppleWebView, and loads the authorize URL built from it. When a finished
 * page's URL starts with the redirect URI, AppleWebView parses the fragment parameters and calls
 * the listener's a with a c_2 error, or its b with a p_2 holding code and id_token. Either call
 * passes the outcome to d_2.c under d_2.a and then finishes the activity.
 */
package com.zenvanex.cycomi.cycomiPlugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Set;

public class CycomiPuluginAppleWebViewActivity extends Activity implements n_2 {

    /**
     * Set in onCreate; onStart does nothing while it is still null.
     */
    private AppleWebView webView = null;

    @Override
    public void a(c_2 error) {
        // d_2.a is the same code loginApple registered its callback under, and the null result
        // marks this as a failure.
        d_2.c(d_2.a, null, error);

        finish();
    }

    @Override
    public void b(p_2 result) {
        d_2.c(d_2.a, result, null);

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppleWebView view = new AppleWebView(this);
        setContentView(view);

        this.webView = view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs every time the activity returns to the foreground, so the authorize page is
        // loaded afresh each time. Without a configuration extra, nothing is loaded.
        Intent intent = getIntent();
        o_2 conf = (o_2) intent.getSerializableExtra("configuration");

        if (conf == null) { return; }
        if (this.webView == null) { return; }

        this.webView.setConfigration(conf);
        this.webView.setEventListener(this);

        try {
            Uri uri = Uri.parse("https://appleid.apple.com/auth/authorize");          // 第三者のURL
            String urlStr = uri.buildUpon()
                    .appendQueryParameter("client_id", conf.b)      // client_id
                    .appendQueryParameter("redirect_uri", conf.c)   // リダイレクトURL
                    .appendQueryParameter("state", conf.d)          // state値
                    .appendQueryParameter("response_type", "code+id_token")           // 認可コードを取得
                    .appendQueryParameter("response_mode", "fragment")           // フラグメントで受け取る
                    .build().toString();
            // Only response_type is un-escaped, so it is sent with a literal "+" instead of %2B;
            // client_id, redirect_uri and state keep their escapes.
            String escapedStr = urlStr.replace("response_type=code%2Bid_token", "response_type=code+id_token");
            this.webView.loadUrl(escapedStr);
        } catch (Exception e) {
            // TODO LISTENーのエラー
        }
    }

    public static class AppleWebView extends WebView {

        /**
         * Both stay null until onStart sets them, and until then finished pages go unchecked and
         * errors go unreported.
         */
        private o_2 configuration = null;
        private n_2 eventListener = null;

        public AppleWebView(Context context) {
            super(context);
            WebSettings webSettings = this.getSettings();
            // JavaScript is enabled so the sign-in pages can run.
            webSettings.setJavaScriptEnabled(true);
            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Every finished page makes the view visible, but only a page whose URL starts
                    // with the redirect URI in configuration.c is parsed.
                    view.setVisibility(VISIBLE);

                    if (configuration == null) { return; }
                    if (configuration.b == null) { return; }
                    if (configuration.b == null) { return; }
                    if (url.startsWith(configuration.c)) {
                        // Turning the fragment into a query lets Uri parse it. For example,
                        // redirect#code=A&id_token=B&state=S becomes
                        // redirect?code=A&id_token=B&state=S, which has three parameters.
                        Uri uri = Uri.parse(url.replace("#", "?"));
                        Set<String> paramsname = uri.getQueryParameterNames();
                        HashMap<String, String> params = new HashMap<String, String>();

                        // A key repeated in the URL keeps only its first value, since
                        // getQueryParameter returns the first.
                        for(Object key : paramsname) {
                            String value = uri.getQueryParameter(key.toString());
                            params.put(key.toString(), value);

                        }
                        // The checks run in order (state, then code, then id_token), and the first
                        // failure ends the sign-in with that error; a missing state does not match.
                        if (!TextUtils.equals(params.get("state"), configuration.d)) {
                            if (eventListener != null) {
                                eventListener.a(new c_2("state", "state does not match"));
                            }
                            return;
                        };
                        if (params.get("code") == null) {
                            if (eventListener != null) {
                                eventListener.a(new c_2("code", "code not returned"));
                            }
                            return;
                        }
                        if (params.get("id_token") == null) {
                            if (eventListener != null) {
                                eventListener.a(new c_2("id_token", "id_token not returned"));
                            }
                            return;
                        }

                        // Once all three checks have passed, code and id_token go to the listener
                        // as a p_2.
                        if (eventListener != null) {
                            eventListener.b(new p_2(params.get("code"), params.get("id_token")));
                        }
                    };
                }

                // Older API overload. Either overload ends the sign-in with an error; the newer one
                // only when the page itself fails, not one of its subresources.
                public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
                    if (eventListener != null) {
                        eventListener.a(new c_2(String.valueOf(errorCode), description));
                    }
                }

                public void onReceivedError(final WebView webView, final WebResourceRequest req, final WebResourceError rerr) {
                    if (eventListener != null && req.isForMainFrame()) {
                        eventListener.a(new c_2("error", "error"));
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            };

            this.setWebViewClient(webViewClient);
        }

        @Override
        public void loadUrl(String url) {
            super.loadUrl(url);
        }

        /**
         * The configuration and listener must be set before the redirect page finishes, which
         * onStart does before calling loadUrl.
         */
        public void setConfigration(o_2 conf) {
            this.configuration = conf;
        }

        public void setEventListener(n_2 listener) {
            this.eventListener = listener;
        }
    }
}
