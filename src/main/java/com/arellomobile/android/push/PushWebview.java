/*
 * Shows a rich page or a plain web page, depending on the launching intent. A non-empty "rich"
 * extra gives a centered progress bar, and GetPageTask then fetches the page's request data and a
 * layout XML in the background. On success the layout bytes are inflated to replace the progress
 * bar, and the page description goes to RichPushUtils. On failure a dialog offers a retry through
 * onClick. Otherwise the "url" extra loads in a JavaScript-enabled WebView, and the first
 * navigation away closes the activity and opens the target externally. onPause cancels an
 * unfinished load and onResume restarts it.
 */
package com.arellomobile.android.push;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.arellomobile.android.push.request.GetPageRequest;
import com.arellomobile.android.push.request.RequestManager;
import com.arellomobile.android.push.utils.rich.RichPushUtils;
import com.arellomobile.android.push.utils.rich.WebLayout;

import java.util.Map;

import org.json.JSONException;

public class PushWebview extends Activity implements DialogInterface.OnClickListener {

	/**
	 * Created only on the rich path; it stays null when a plain URL is shown.
	 */
	private ViewGroup mRootView;
	private ProgressBar mProgressBar;
	/**
	 * The current load: it is replaced on retry and on resume, and onPause and onResume only
	 * inspect this one.
	 */
	private GetPageTask mGetPageTask;
	/**
	 * Null when the "rich" extra is absent, which makes onClick finish rather than retry.
	 */
	private String richPageId;

	/**
	 * Clears the root first, which also removes the progress bar; returns null and leaves the root
	 * empty when the bytes are null or inflation yields nothing.
	 */
	private View addView(byte[] bytes) {
		mRootView.removeAllViews();
		View v = null;
		if (bytes != null) {
			v = getInflatedView(bytes);
		}
		if (v != null) {
			v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mRootView.addView(v);
		}
		return v;
	}

	private View getInflatedView(byte[] bytes) {
		XmlResourceParser parser = RichPushUtils.getParser(bytes);
		// Inflates with no parent and without attaching, so addView must set the layout params
		// itself.
		return getLayoutInflater().inflate(parser, null, false);
	}

	private void setRichPushContentView(String richPageId) {
		mRootView = new RelativeLayout(this);
		mRootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		mProgressBar = new ProgressBar(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mProgressBar.setLayoutParams(params);
		mRootView.addView(mProgressBar);
		setContentView(mRootView);
		// Started only after setContentView, so the root already exists when the result arrives.
		mGetPageTask = new GetPageTask(this, richPageId);
		mGetPageTask.execute();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setWebViewContentView(){
		WebView myWebView = new WebView(this);
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.setWebViewClient(new HelloWebViewClient());
		myWebView.reload();
		myWebView.loadUrl(url);
		setContentView(myWebView);
	}
	
	private class HelloWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	PushWebview.this.finish();
		    try {
		    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		    } catch (ActivityNotFoundException e) {
		    	e.printStackTrace();
		    }
	        return false;
	    }
	}
	

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE && richPageId != null) {
			mGetPageTask = new GetPageTask(this, richPageId);
			mGetPageTask.execute();
		} else {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		richPageId = getIntent().getStringExtra("rich");
		if (!TextUtils.isEmpty(richPageId)) {
			setRichPushContentView(richPageId);
		} else {
			setWebViewContentView();
		}
	}

	/**
	 * getIdentifier returns 0 for a string missing from the app package, so the code falls back to
	 * literal text, or drops the title. Both buttons report to this activity's onClick.
	 */
	public void onPageLoadFailed() {
		int titleId = getResources().getIdentifier("pw_title", "string",
				getPackageName());
		int messageId = getResources().getIdentifier(
				"pw_rich_page_load_failed", "string", getPackageName());
		int okId = getResources().getIdentifier("pw_try_again", "string",
				getPackageName());
		AlertDialog.Builder builder = new AlertDialog.Builder(PushWebview.this);
		if (titleId != 0) {
			builder.setTitle(titleId);
		}
		if (messageId != 0) {
			builder.setMessage(messageId);
		} else {
			builder.setMessage("Can not load rich page");
		}
		if (okId != 0) {
			builder.setPositiveButton(okId, this);
		} else {
			builder.setPositiveButton("Try again", this);
		}
		builder.setNegativeButton(android.R.string.cancel, this);
		builder.show();
	}

	public void onPageLoadSuccess(byte[] bytes, String pageDesc) {
		View v = addView(bytes);
		if (v != null) {
			RichPushUtils.setRichPush(this, v, pageDesc);
		}
	}

	/**
	 * Holds its result in fields written in doInBackground and read in onPostExecute. mPushWebview
	 * doubles as the callback target and as the cancel signal.
	 */
	private class GetPageTask extends AsyncTask<Void, Void, Void> {
		private byte[] mBytes;
		private String mPageDesc;
		private PushWebview mPushWebview;
		private String richPageId;

		public GetPageTask(PushWebview pushWebview, String richPageId) {
			mPushWebview = pushWebview;
			this.richPageId = richPageId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				GetPageRequest request = new GetPageRequest(richPageId);
				if (mPushWebview == null) {
					return null;
				}
				Map<String, Object> requestParams;
				try {
					requestParams = request.getParams(mPushWebview);
				} catch (JSONException e) {
					return null;
				}
				RequestManager.sendRequestSync(mPushWebview, requestParams,
						request);
				mPageDesc = request.getPageDesc();

				String url = "https://static.pushwoosh.com/RichPush/Android/"
						+ request.getTemplateId() + ".xml";
				WebLayout webLayout = new WebLayout(url);
				if (mPushWebview != null) {
					mBytes = webLayout.getLayout(mPushWebview);
				}
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mPushWebview != null) {
				if (mBytes != null) {
					mPushWebview.onPageLoadSuccess(mBytes, mPageDesc);
				} else {
					mPushWebview.onPageLoadFailed();
				}
			}
		}

		public void setOnPageLoadListener(PushWebview pushWebview) {
			mPushWebview = pushWebview;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is detached before cancelling, so doInBackground stops at its next null
		// check even if the interrupt is ignored. onResume starts a cancelled load again.
		if (mGetPageTask != null && mGetPageTask.getStatus() != AsyncTask.Status.FINISHED) {
			mGetPageTask.setOnPageLoadListener(null);
			mGetPageTask.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts only a cancelled task; a finished task, or none at all on the URL path, is left
		// alone.
		if (mGetPageTask != null && mGetPageTask.isCancelled()) {
			mGetPageTask = new GetPageTask(this, richPageId);
			mGetPageTask.execute();
		}
	}
}
