/*
 * Runs the plug-ins end to end as a printed walkthrough, with no assertions. It plays Unity by
 * starting web views through WebViewLauncher and finishing pages on them, then prints every
 * message Unity received from the log. Next it prints the heap figures and the device figures for
 * a set MemoryInfo. It then opens a rich push page against a local PushServer with background work
 * held back, and finally opens a plain push page and follows a link from it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.arellomobile.android.push.PushWebview;
import com.pritelio.customwebview.R;
import com.pritelio.customwebview.WebViewActivity;
import com.pritelio.customwebview.WebViewLauncher;
import com.selsatec.devicememoryusage.DeviceMemoryUsage;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pushserver.PushServer;

/** Plays Unity's part, and a push notification's, and prints what each receives. */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	/**
	 * The launcher starts every web view from this activity, and open() takes the intent it last
	 * started.
	 */
	private final Activity unity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Opens the activity that the last call started and plays its pages finishing. */
	private ActivityController<WebViewActivity> open(String... finishedPages) {
		ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class,
				shadowOf(unity).getNextStartedActivity()).setup();
		WebViewActivity activity = controller.get();
		WebView webView = activity.findViewById(R.id.webview);
		for (String page : finishedPages) {
			shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
			// A result callback closes the activity, so isFinishing shows which page ended the
			// session.
			System.out.println("page " + page + (activity.isFinishing() ? ": closed" : ": shown"));
		}
		return controller;
	}

	@Test
	public void run() throws Exception {
		UnityPlayer.currentActivity = unity;
		WebViewLauncher launcher = new WebViewLauncher();

		launcher.StartWebView("https://login.example.com/authorize");
		// The first page has nothing to report and stays shown; the second carries an access token
		// in its fragment and closes the screen with a token callback.
		open("https://login.example.com/authorize", "https://login.example.com/done#access_token=abc&expires_in=3600");
		launcher.StartWebView("https://login.example.com/authorize");
		// An error in the query closes the screen with an error callback.
		open("https://login.example.com/done?error=access_denied");
		launcher.StartWebViewhRedirectUrl("https://login.example.com/authorize", "https://game.example.com/back");
		// With a redirect URL set, reaching a page under it closes the screen with a redirect
		// callback.
		open("https://game.example.com/back?state=42");
		launcher.StartWebView("https://login.example.com/authorize");
		open().get().findViewById(R.id.ButtonClose).performClick();
		launcher.StartWebView("https://login.example.com/authorize");
		ActivityController<WebViewActivity> failing = open();
		WebView webView = failing.get().findViewById(R.id.webview);
		// The load error's description is reported; going back and leaving then adds the manual
		// exit message.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP,
				"net::ERR_NAME_NOT_RESOLVED", "https://login.example.com/authorize");
		failing.get().onBackPressed();
		failing.pause().stop();

		CookieManager.getInstance().setCookie("https://login.example.com", "session=1");
		launcher.ClearCookies();
		// Cookie clearing finishes through work posted to the main looper, so it is idled before
		// the check and before messages are read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("cookies left: " + CookieManager.getInstance().hasCookies());
		// Messages print in the order they were sent, one per session above plus the cookie reset.
		for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("UnityPlayer")) {
			System.out.println("Unity receives " + message.msg);
		}

		System.out.println("GetMaxMemory: " + DeviceMemoryUsage.GetMaxMemory());
		System.out.println("GetFreeMemory: " + DeviceMemoryUsage.GetFreeMemory());
		System.out.println("GetTotalMemory: " + DeviceMemoryUsage.GetTotalMemory());
		System.out.println("GetUsedMemory: " + DeviceMemoryUsage.GetUsedMemory());
		System.out.println("GetTotalFreeMemory: " + DeviceMemoryUsage.GetTotalFreeMemory());
		ActivityManager.MemoryInfo device = new ActivityManager.MemoryInfo();
		// Both values sit less than one MiB above a whole count, so with the rounding down seen in
		// DeviceMemoryUsageTest they print as 1536 and 3855.
		device.availMem = 1536L * 1024 * 1024 + 300_000;
		device.totalMem = 3855L * 1024 * 1024 + 700_000;
		shadowOf((ActivityManager) unity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(device);
		System.out.println("device memory: " + device.availMem + " bytes available of " + device.totalMem);
		System.out.println("GetFreeMemoryFromMemoryInfo: " + DeviceMemoryUsage.GetFreeMemoryFromMemoryInfo());
		System.out.println("GetAvailableMemoryFromMemoryInfo: " + DeviceMemoryUsage.GetAvailableMemoryFromMemoryInfo());

		HttpServer server = PushServer.start();
		PausedExecutorService background = new PausedExecutorService();
		// Background work is paused so the next print catches the loading view before the template
		// arrives.
		ShadowPausedAsyncTask.overrideExecutor(background);
		Activity rich = Robolectric.buildActivity(PushWebview.class,
				new Intent(unity, PushWebview.class).putExtra("rich", "1")).setup().get();
		ViewGroup page = (ViewGroup) ((ViewGroup) rich.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("rich page loading: " + page.getChildAt(0).getClass().getSimpleName());
		// runAll finishes the page request and template download; idling then delivers the result
		// on the main thread, replacing the progress bar.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// The container is the same object, and its first child is now the filled template, whose
		// tagged TextViews are printed.
		ViewGroup template = (ViewGroup) page.getChildAt(0);
		for (int i = 0; i < template.getChildCount(); i++) {
			System.out.println("rich page " + template.getChildAt(i).getTag() + ": "
					+ ((TextView) template.getChildAt(i)).getText());
		}
		// The plain page loads its URL directly in a WebView and does not need the push server.
		server.stop(0);

		Activity plain = Robolectric.buildActivity(PushWebview.class,
				new Intent(unity, PushWebview.class).putExtra("url", "https://www.example.com/news")).setup().get();
		WebView news = (WebView) ((ViewGroup) plain.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("plain page: " + shadowOf(news).getLastLoadedUrl());
		// Following a link is expected to start an ACTION_VIEW intent for it and close the screen.
		shadowOf(news).getWebViewClient().shouldOverrideUrlLoading(news, "https://www.example.com/news/1");
		Intent link = shadowOf(plain).getNextStartedActivity();
		System.out.println("link: " + link.getAction() + " " + link.getData() + (plain.isFinishing() ? ", screen closed" : ""));
	}
}
