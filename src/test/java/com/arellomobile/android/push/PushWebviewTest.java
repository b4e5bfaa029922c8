/*
 * Checks the push web screen under Robolectric against a local PushServer. Each test builds
 * PushWebview from an intent carrying either a "rich" page id or a "url", drains the main looper,
 * and inspects the first view under the content frame. Rich pages are expected to show a
 * ProgressBar and then a template whose tagged TextViews hold the page description, or an alert
 * offering retry and cancel when the load fails. Plain pages are expected to load in a
 * JavaScript-enabled WebView, and a followed link should open through an ACTION_VIEW intent while
 * the screen closes.
 */
package com.arellomobile.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushWebviewTest {
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh server on a free port, and start() points push.server at that
		// instance so requests reach it.
		server = PushServer.start();
		// Running AsyncTask work inline lets the load finish during setup; tests that need to see
		// the loading state replace this with a PausedExecutorService.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// failedRichPageOffersTryAgain reassigns server, so the restarted instance is the one
		// stopped here.
		server.stop(0);
	}

	/**
	 * setup() drives create, start and resume, so any load begun in those callbacks has been
	 * submitted by the time this returns.
	 */
	private static ActivityController<PushWebview> open(String extra, String value) {
		return Robolectric.buildActivity(PushWebview.class, new Intent().putExtra(extra, value)).setup();
	}

	/**
	 * Idling first runs posted main-thread work, such as a finished task's result step, before the
	 * content frame's first child is read.
	 */
	private static View shown(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * root is the rich screen's container; its first child is the inflated template, expected to
	 * fill the height and to show the title and text from page 1's description.
	 */
	private static void assertPageShown(View root) {
		View page = ((ViewGroup) root).getChildAt(0);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page.getLayoutParams().height);
		assertEquals("Daily gift", ((TextView) page.findViewWithTag("title")).getText().toString());
		assertEquals("Open the game to collect it.", ((TextView) page.findViewWithTag("text")).getText().toString());
	}

	@Test
	public void richPageShowsProgressThenTheFilledTemplate() {
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		PushWebview activity = open("rich", "1").get();
		ViewGroup root = (ViewGroup) shown(activity);
		// The paused executor has not run the background load yet, so only the progress indicator
		// is present.
		assertTrue(root.getChildAt(0) instanceof ProgressBar);
		executor.runAll();
		assertPageShown(shown(activity));
		// The same container is reused, and the progress bar is replaced rather than kept beside
		// the page.
		assertEquals(1, root.getChildCount());
	}

	@Test
	public void failedRichPageOffersTryAgain() throws Exception {
		// With no server listening the connection fails, and the screen is expected to report that
		// with the alert.
		server.stop(0);
		PushWebview activity = open("rich", "1").get();
		View root = shown(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Can not load rich page", shadowOf(dialog).getMessage().toString());

		// The new server has a new port and updates push.server, so the retry triggered by the
		// positive button reaches it.
		server = PushServer.start();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shown(activity);
		assertPageShown(root);
	}

	@Test
	public void unknownRichPageCanBeCancelled() {
		// No page file is named "none", so the server answers 404 and the alert appears; its
		// negative button is expected to finish the activity.
		PushWebview activity = open("rich", "none").get();
		shown(activity);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shown(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingStopsTheLoadAndReturningStartsItAgain() {
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		ActivityController<PushWebview> controller = open("rich", "1");
		// Pausing before the queued load runs is expected to cancel it, so draining the executor
		// produces neither a page nor an error alert.
		controller.pause();
		executor.runAll();
		View root = shown(controller.get());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(((ViewGroup) root).getChildAt(0) instanceof ProgressBar);

		// Resuming is expected to queue a new load, which the second runAll completes.
		controller.resume();
		executor.runAll();
		assertPageShown(shown(controller.get()));
	}

	@Test
	public void plainPageOpensLinksOutside() {
		PushWebview activity = open("url", "https://news.test/a").get();
		WebView webView = (WebView) shown(activity);
		assertEquals("https://news.test/a", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());

		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://news.test/b");
		assertTrue(activity.isFinishing());
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("https://news.test/b"), link.getData());
	}
}
