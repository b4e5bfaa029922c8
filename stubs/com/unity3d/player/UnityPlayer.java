/*
 * Stand-in for the Unity engine's player class, which Unity itself hands to its plug-ins: only what
 * they call. Each message to a Unity object is logged under the tag "UnityPlayer".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	/**
	 * This stub only logs the call, whereas Unity's own delivers the message to the named game
	 * object's method.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
	}
}
