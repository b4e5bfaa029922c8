/*
 * Reports memory figures to Unity. Most come from the Java Runtime, in bytes and for this VM's
 * heap only. Two come from ActivityManager.MemoryInfo for the whole device.
 */
package com.selsatec.devicememoryusage;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class DeviceMemoryUsage {

	public static long GetMaxMemory() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.maxMemory();
	}

	public static long GetFreeMemory() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.freeMemory();
	}

	public static long GetTotalMemory() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.totalMemory();
	}

	public static long GetUsedMemory() {
		Runtime runtime = Runtime.getRuntime();
		// Heap allocated minus its unused part.
		return runtime.totalMemory() - runtime.freeMemory();
	}

	public static long GetTotalFreeMemory() {
		// Headroom before the heap limit: example, max 256 MiB minus used 40 MiB gives 216 MiB.
		return GetMaxMemory() - GetUsedMemory();
	}

	public static double GetFreeMemoryFromMemoryInfo() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// The long division by 2^20 truncates before widening to double: 3,221,225,472 bytes gives
		// 3072.0.
		return mi.availMem / 0x100000L;
	}

	@SuppressLint("NewApi")
	    public static double GetAvailableMemoryFromMemoryInfo() {
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo(); 
	    ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
	    activityManager.getMemoryInfo(mi);
	    // Needs Unity's current activity; totalMem gives the device's total RAM, truncated to
	    // whole mebibytes.
	    return mi.totalMem / 0x100000L;
	}
}
