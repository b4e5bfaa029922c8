/*
 * Stand-in for the push SDK's template download (the SDK is not served): fetches a rich page's
 * compiled layout, from the server that push.server names when it is set (see RequestManager).
 */
package com.arellomobile.android.push.utils.rich;

import android.content.Context;

import com.arellomobile.android.push.request.RequestManager;

import java.io.IOException;
import java.io.InputStream;

public class WebLayout {
	private final String url;

	public WebLayout(String url) {
		this.url = url;
	}

	public byte[] getLayout(Context context) throws IOException {
		try (InputStream in = RequestManager.open(url).getInputStream()) {
			return in.readAllBytes();
		}
	}
}
