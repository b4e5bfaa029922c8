/*
 * Exercises WebViewLauncher with WebViewActivity. A launcher call starts the activity from
 * UnityPlayer.currentActivity, and open() builds that started intent into a live activity whose
 * WebViewClient the tests drive by hand. Results reach Unity as messages that UnityPlayer logs
 * under the "UnityPlayer" tag, so the assertions read that log. The tests fix the order of
 * decisions for a finished page: a token or code comes first, then an error, then a redirect
 * match. They also check that only the latest navigation counts, how queries are parsed, and that
 * a manual exit is reported once on leaving.
 */
package com.pritelio.customwebview;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebViewLauncherTest {
	/**
	 * This activity plays Unity's part: launcher calls start their activity from it, and its
	 * shadow returns the started intent.
	 */
	private final Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
	private final WebViewLauncher launcher = new WebViewLauncher();
	private ActivityController<WebViewActivity> controller;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void setUp() {
		// The launcher finds the activity to start from through this static field, so it is set
		// before every test.
		UnityPlayer.currentActivity = unity;
	}

	private WebViewActivity open() {
		// getNextStartedActivity consumes the intent, so every launcher call must be followed by
		// exactly one open().
		controller = Robolectric.buildActivity(WebViewActivity.class, shadowOf(unity).getNextStartedActivity())
				.setup();
		webView = controller.get().findViewById(R.id.webview);
		client = shadowOf(webView).getWebViewClient();
		return controller.get();
	}

	private static List<String> unityMessages() {
		return ShadowLog.getLogsForTag("UnityPlayer").stream().map(item -> item.msg).collect(toList());
	}

	@Test
	public void startWebViewShowsPagesUntilOneCarriesAToken() {
		launcher.StartWebView("https://login.test/auth");
		WebViewActivity activity = open();
		View progressBar = activity.findViewById(R.id.progressBar);
		assertEquals("https://login.test/auth", shadowOf(webView).getLastLoadedUrl());
		// Until a page finishes, the WebView stays hidden behind the progress bar.
		assertEquals(View.GONE, webView.getVisibility());
		assertEquals(View.VISIBLE, progressBar.getVisibility());

		// This URL carries no token, code or error, so it only reveals the page and leaves the
		// activity open.
		client.onPageFinished(webView, "https://login.test/form?state=1");
		assertFalse(activity.isFinishing());
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(View.GONE, progressBar.getVisibility());

		client.onPageFinished(webView, "https://login.test/done#access_token=abc");
		assertTrue(activity.isFinishing());
		assertEquals(asList("WebView.GetTokenCallback(https://login.test/done#access_token=abc)"), unityMessages());
	}

	@Test
	public void redirectUrlSendsRedirectCallback() {
		launcher.StartWebViewhRedirectUrl("https://login.test/auth", "https://game.test/back");
		WebViewActivity activity = open();
		client.onPageFinished(webView, "https://game.test/back?state=1");
		assertTrue(activity.isFinishing());
		assertEquals(asList("WebView.RedirectCallback(https://game.test/back?state=1)"), unityMessages());
	}

	@Test
	public void tokenAndCodeWinOverErrorWhichWinsOverRedirect() {
		// The first URL has both code and error and is reported as a token. The second has an
		// error in its fragment and is reported as an error. The third only mentions the redirect
		// URL inside its query, so it sends nothing and its activity stays open.
		String[] pages = { "https://game.test/back?code=7&error=x", "https://game.test/back#error=denied",
				"https://login.test/x?next=https://game.test/back" };
		for (String page : pages) {
			launcher.StartWebViewhRedirectUrl("https://login.test/auth", "https://game.test/back");
			open();
			client.onPageFinished(webView, page);
		}
		assertEquals(asList("WebView.GetTokenCallback(" + pages[0] + ")", "WebView.ErrorCallback(" + pages[1] + ")"),
				unityMessages());
		// controller now refers to the last activity, the one that finished the third page.
		assertFalse(controller.get().isFinishing());
	}

	@Test
	public void onlyTheFinalPageOfARedirectChainCounts() {
		launcher.StartWebView("https://login.test/auth");
		WebViewActivity activity = open();
		// onPageStarted followed by shouldOverrideUrlLoading models a redirect that the client
		// loads itself; the late onPageFinished for the earlier URL, despite its error, is
		// expected to be ignored.
		client.onPageStarted(webView, "https://login.test/auth", null);
		client.shouldOverrideUrlLoading(webView, "https://login.test/done?code=1");
		assertEquals("https://login.test/done?code=1", shadowOf(webView).getLastLoadedUrl());
		client.onPageFinished(webView, "https://login.test/auth?error=early");
		assertFalse(activity.isFinishing());
		client.onPageFinished(webView, "https://login.test/done?code=1");
		assertEquals(asList("WebView.GetTokenCallback(https://login.test/done?code=1)"), unityMessages());
	}

	@Test
	public void splitQueryDecodesPairsAfterEachSeparator() throws Exception {
		// Traced: "+" becomes a space, "flag" has no "=" and is skipped, "%3D" decodes to "=",
		// pairs after "#" are read too, and "d=" maps to an empty string.
		assertEquals(Map.of("a", "1 2", "b", "x=y", "c", "&", "d", ""),
				WebViewActivity.splitQuery("https://h.test/p?a=1+2&flag&b=x%3Dy#c=%26&d="));
	}

	@Test
	public void closeButtonSendsManualExitOnce() {
		launcher.StartWebView("https://login.test/auth");
		WebViewActivity activity = open();
		activity.findViewById(R.id.ButtonClose).performClick();
		// Leaving after the click must not send a second mannualExit message.
		controller.pause().stop();
		assertTrue(activity.isFinishing());
		assertEquals(asList("WebView.ErrorCallback(mannualExit)"), unityMessages());
	}

	@Test
	public void loadErrorSendsItsDescriptionAndLeavingStillSendsManualExit() {
		launcher.StartWebView("https://login.test/auth");
		WebViewActivity activity = open();
		client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED",
				"https://login.test/auth");
		// Leaving and returning after a load error sends nothing more; only the final leave after
		// back adds mannualExit.
		controller.pause().stop().restart().resume();
		assertEquals(asList("WebView.ErrorCallback(net::ERR_CONNECTION_REFUSED)"), unityMessages());
		activity.onBackPressed();
		controller.pause().stop();
		assertEquals(asList("WebView.ErrorCallback(net::ERR_CONNECTION_REFUSED)", "WebView.ErrorCallback(mannualExit)"),
				unityMessages());
	}

	@Test
	public void clearCookiesRemovesThemThenTellsUnity() {
		CookieManager cookies = CookieManager.getInstance();
		cookies.setCookie("https://login.test", "session=1");
		launcher.ClearCookies();
		// The callback is only logged after the main looper is idled, so ClearCookies completes
		// through posted work.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(cookies.hasCookies());
		assertEquals(asList("WebView.ResetCookiesCallback(complete)"), unityMessages());

		cookies.setCookie("https://login.test", "session=2");
		launcher.StartWebView("https://login.test/auth");
		// The activity's ResetCookies is expected to clear cookies as well; no message is asserted
		// for it.
		open().ResetCookies();
		assertFalse(cookies.hasCookies());
	}
}
