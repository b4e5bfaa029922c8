/*
 * Stand-in for the push SDK's rich page helpers (the SDK is not served): reads a compiled layout
 * template from its bytes, and fills the inflated template from the page description.
 */
package com.arellomobile.android.push.utils.rich;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RichPushUtils {

	/** A parser over a compiled (binary) layout, through the framework's hidden XmlBlock. */
	public static XmlResourceParser getParser(byte[] bytes) {
		try {
			Constructor<?> constructor = Class.forName("android.content.res.XmlBlock")
					.getDeclaredConstructor(byte[].class);
			constructor.setAccessible(true);
			Object block = constructor.newInstance(bytes);
			Method newParser = block.getClass().getDeclaredMethod("newParser");
			newParser.setAccessible(true);
			return (XmlResourceParser) newParser.invoke(block);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** pageDesc is a JSON object: each value is shown in the TextView tagged with its key. */
	public static void setRichPush(Activity activity, View view, String pageDesc) {
		try {
			JSONObject desc = new JSONObject(pageDesc);
			for (Iterator<String> keys = desc.keys(); keys.hasNext();) {
				String key = keys.next();
				View field = view.findViewWithTag(key);
				if (field instanceof TextView) {
					((TextView) field).setText(desc.getString(key));
				}
			}
		} catch (JSONException e) {
			Log.e("RichPushUtils", "bad page description", e);
		}
	}
}
