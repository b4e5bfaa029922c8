/*
 * Entry points called from Unity. Two methods start WebViewActivity from Unity's current activity,
 * one with just a URL and one with a redirect prefix as well. Messages are relayed to the WebView
 * GameObject. Cookies are cleared on the UI thread before "complete" is reported.
 */
package com.pritelio.customwebview;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.unity3d.player.UnityPlayer;

public class WebViewLauncher {
    public void StartWebView(String url)
    {
        Log.d("Unity", "StartWebView");
        final Activity act = UnityPlayer.currentActivity;
        Intent intent = new Intent(act, WebViewActivity.class);
        intent.putExtra(WebViewActivity.URL_KEY, url);
        act.startActivity(intent);
    }
    
    /**
     * With the extra set, the activity sends RedirectCallback when a final page URL starts with
     * redirectUrl.
     */
    public void StartWebViewhRedirectUrl(String url, String redirectUrl)
    {
        Log.d("Unity", "StartWebView");
        final Activity act = UnityPlayer.currentActivity;
        Intent intent = new Intent(act, WebViewActivity.class);
        intent.putExtra(WebViewActivity.URL_KEY, url);
        intent.putExtra(WebViewActivity.REDIRECT_KEY, redirectUrl);
        act.startActivity(intent);
    }
    
    public static void SendMessageToUnity(String methodName, String message) {
        Log.d("Unity", "Send to unity: " + methodName + "(" + message + ");");
        // Every activity callback ends here, addressed to the same GameObject.
        UnityPlayer.UnitySendMessage(WebViewActivity.CALLBACK_GAME_OBJECT, methodName, message);
    }
    
	public void ClearCookies() {
		final Activity act = UnityPlayer.currentActivity;
		// Runs on the UI thread; createInstance comes before CookieManager is used, and Unity
		// hears of it only after the removal.
		act.runOnUiThread(new Runnable() {
			public void run() {
				Log.d("Unity", "cookies Reset");
                    
				CookieSyncManager.createInstance(act);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
                SendMessageToUnity(WebViewActivity.RESET_COOKIES_CALLBACK,"complete");
			}
		});
	}
}
