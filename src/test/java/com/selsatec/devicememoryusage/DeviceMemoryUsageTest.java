/*
 * Checks the two kinds of figures in DeviceMemoryUsage. JVM heap sizes must be ordered
 * consistently with each other. Device memory, read from a set ActivityManager.MemoryInfo, must
 * come back as whole megabytes.
 */
package com.selsatec.devicememoryusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceMemoryUsageTest {

	@Test
	public void heapFiguresAddUp() {
		long used = DeviceMemoryUsage.GetUsedMemory();
		long totalFree = DeviceMemoryUsage.GetTotalFreeMemory();
		// Used memory is read before and after GetTotalFreeMemory because the heap can change
		// between calls; totalFree must lie between max minus the later reading and max minus the
		// earlier one.
		long usedAfter = DeviceMemoryUsage.GetUsedMemory();
		long total = DeviceMemoryUsage.GetTotalMemory();
		long max = DeviceMemoryUsage.GetMaxMemory();
		assertTrue(used > 0 && usedAfter <= total && total <= max);
		assertTrue(DeviceMemoryUsage.GetFreeMemory() <= total - usedAfter);
		assertTrue(max - usedAfter <= totalFree && totalFree <= max - used);
	}

	@Test
	public void deviceMemoryIsInWholeMegabytes() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// 0x100000 is one MiB. availMem of 3 MiB less one byte is expected back as 2.0 from
		// GetFreeMemoryFromMemoryInfo, so the conversion rounds down. totalMem of 2048 MiB plus 5
		// bytes is expected as 2048.0 from GetAvailableMemoryFromMemoryInfo.
		info.availMem = 3 * 0x100000L - 1;
		info.totalMem = 2048 * 0x100000L + 5;
		shadowOf((ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE))
				.setMemoryInfo(info);
		assertEquals(2.0, DeviceMemoryUsage.GetFreeMemoryFromMemoryInfo(), 0);
		assertEquals(2048.0, DeviceMemoryUsage.GetAvailableMemoryFromMemoryInfo(), 0);
	}
}
