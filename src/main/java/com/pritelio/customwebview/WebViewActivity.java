/*
 * Loads the URL from the intent extras in a WebView and reports the outcome to Unity through
 * WebViewLauncher. Every navigation is kept inside the same WebView. The loadingFinished and
 * redirect flags let only the last page of a redirect chain be inspected. That page's query and
 * fragment values choose the token, error or redirect callback, and each of those callbacks tears
 * down the WebView and finishes. The close button and onStop make sure a finishing activity has
 * sent Unity at least one message.
 */
package com.pritelio.customwebview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebViewActivity extends Activity {

	private Button buttonClose;

	/**
	 * The Unity GameObject that receives every message; the callback constants below name its
	 * methods.
	 */
	public static final String CALLBACK_GAME_OBJECT = "WebView";
	public static final String UNITY_TAG = "Unity";
	public static final String ERROR_CALLBACK = "ErrorCallback";
	public static final String REDIRECT_CALLBACK = "RedirectCallback";
	public static final String GET_TOKEN = "GetTokenCallback";
	public static final String RESET_COOKIES_CALLBACK = "ResetCookiesCallback";
	public final static String ERROR = "error";
	public final static String ACCESS_TOKEN = "access_token";
	public final static String ACCESS_CODE = "code";
	public static final String URL_KEY = "url";
	public static final String REDIRECT_KEY = "redirect_url";

	private WebView webView;
	private String redirectUrl;
	private ProgressBar progressBar;
	/**
	 * loadingFinished is false from a navigation until its final page; redirect is set when a new
	 * URL is overridden while a load is still running.
	 */
	boolean loadingFinished = true;
	boolean redirect = false;
	private View.OnClickListener closeListener;
	WebViewClient currentClient;
	private final String JavaScrollDown = "window.scrollBy(0,1000);";
	/**
	 * Set by every SendMessageToUnity. onStop of a finishing activity sends "mannualExit" only if
	 * nothing has been sent yet, so Unity gets at least one callback.
	 */
	private Boolean isMessageSended = false;

	/**
	 * The layout must provide webview, progressBar and ButtonClose. The client is installed before
	 * LoadURL so the first load reaches it. Without extras nothing loads and the progress bar
	 * stays up.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		webView = findViewById(R.id.webview);

		progressBar = findViewById(R.id.progressBar);
		buttonClose = findViewById(R.id.ButtonClose);
		// Logs "true" when the close button was not found.
		Log.d(UNITY_TAG, Boolean.toString(buttonClose == null));
		closeListener = new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(UNITY_TAG, "button close pressed!");
				SendMessageToUnity(ERROR_CALLBACK, "mannualExit");
				Destroy();
			}
		};

		buttonClose.setOnClickListener(closeListener);

		webView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		InitWebViewClient();
		webView.setWebViewClient(currentClient);
		webView.requestFocus(View.FOCUS_DOWN);

		WebSettings myWebSettings = webView.getSettings();
		myWebSettings.setSupportZoom(false);
		myWebSettings.setLightTouchEnabled(true);
		myWebSettings.setJavaScriptEnabled(true);
		myWebSettings.setPluginsEnabled(true);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey(REDIRECT_KEY)) {
				redirectUrl = extras.getString(REDIRECT_KEY);
			}
			LoadURL(extras.getString(URL_KEY));
		}
	}

	@Override
	protected void onStop() {
		if (!isMessageSended && isFinishing()) {
			SendMessageToUnity(ERROR_CALLBACK, "mannualExit");
		}
		super.onStop();
	}

	private void InitWebViewClient() {
		currentClient = new WebViewClient() {
			// Example: page A is loading, so loadingFinished is false, when B is overridden, which
			// sets redirect. onPageFinished(A) then only clears redirect, and onPageFinished(B)
			// acts. Returns true because the load was already issued here.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (loadingFinished == false) {
					redirect = true;
				}
				loadingFinished = false;
				if (webView != null) {
					webView.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// This bypasses SendMessageToUnity, so isMessageSended stays false and onStop will
				// still send "mannualExit" when the activity finishes.
				UnityPlayer.UnitySendMessage(CALLBACK_GAME_OBJECT,
						ERROR_CALLBACK, description);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				loadingFinished = false;
				webView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (redirect == false) {
					loadingFinished = true;
				}
				// Only act once the final page of a redirect chain has loaded
				if (loadingFinished && !redirect) {
					webView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					webView.loadUrl("javascript:" + JavaScrollDown);

					try {
						Map<String, String> parseResult = splitQuery(url);
						if (parseResult != null) {
							if (parseResult.containsKey(ACCESS_TOKEN)
									|| parseResult.containsKey(ACCESS_CODE)) {
								SendMessageToUnity(GET_TOKEN, url);
								Destroy();
							} else if (parseResult.containsKey(ERROR)) {
								SendMessageToUnity(ERROR_CALLBACK, url);
								Destroy();
							} else if (redirectUrl != null && !redirectUrl.isEmpty()
									&& url.startsWith(redirectUrl)) {
								SendMessageToUnity(REDIRECT_CALLBACK, url);
								Destroy();
							}
						} else {
							SendMessageToUnity(ERROR_CALLBACK, url);
						}
					} catch (UnsupportedEncodingException | IllegalArgumentException e) {
						SendMessageToUnity(ERROR_CALLBACK, url);
						e.printStackTrace();
					}
				} else {
					redirect = false;
				}
			}
		};

	}

	public static Map<String, String> splitQuery(String url)
			throws UnsupportedEncodingException {
		Map<String, String> query_pairs = new LinkedHashMap<String, String>();
		String pairs[] = url.split("[&#?]");
		for (String pair : pairs) {
			if (pair.contains("=")) {
				int idx = pair.indexOf("=");
				query_pairs.put(
						URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
						URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
			}
		}
		return query_pairs;
	}

	/**
	 * Goes through here so the onStop fallback knows a message was sent.
	 */
	private void SendMessageToUnity(String methodName, String message) {
		isMessageSended = true;
		WebViewLauncher.SendMessageToUnity(methodName, message);
	}

	@SuppressWarnings("deprecation")
	public void Destroy() {
		if (webView != null) {
			webView.clearCache(true);
			webView.freeMemory();
			webView.clearView();
			webView.setVisibility(View.GONE);
			webView.destroy();
			currentClient = null;
		}
		finish();
	}

	/**
	 * Clears cookies in the process-wide CookieManager, which every WebView in the app shares.
	 */
	public void ResetCookies() {
		CookieManager.getInstance().removeAllCookie();
	}

	public void LoadURL(String url) {
		webView.loadUrl(url);
	}
}
