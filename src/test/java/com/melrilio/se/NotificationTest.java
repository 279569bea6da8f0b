/*
 * Checks the local messages that sisIAPHelper schedules. Two are pushed with delays in seconds and
 * tags, one is popped by tag, and the remaining alarm is fired with the app's process set to
 * background or foreground importance. A notification with the message's title, text and icon,
 * which opens SecondEarth, is expected only in the background.
 */
package com.melrilio.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.melrilio.testing.AppTestRunner;
import com.melrilio.testing.Host;
import com.melrilio.util.sisIAPHelper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(AppTestRunner.class)
public class NotificationTest {

	Context app = RuntimeEnvironment.getApplication();
	AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Pushes two messages, pops the first, and returns the one alarm left. */
	ScheduledAlarm pushTwoPopOne() {
		Host.start();
		// Robolectric keeps wall-clock alarms on the elapsed-time clock.
		long now = SystemClock.elapsedRealtime();
		sisIAPHelper.pushMessage("Energy full", "Come back", 60, "energy");
		sisIAPHelper.pushMessage("Daily gift", "Your gift is ready", 3600, "gift");
		List<ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
		assertEquals(2, set.size());
		for (ScheduledAlarm alarm : set) {
			long delay = alarm.getTriggerAtMs() - now;
			// The tag passed to pushMessage comes back as the alarm intent's type, which is how
			// the two alarms are told apart.
			boolean isGift = shadowOf(alarm.operation).getSavedIntent().getType().equals("gift");
			// The delay is given in seconds and the alarm time in milliseconds, so 60 becomes
			// 60000 ms. The extra second of slack covers the time passed since now was read.
			assertTrue(delay >= (isGift ? 3600000 : 60000) && delay < (isGift ? 3601000 : 61000));
		}
		sisIAPHelper.popMessage("energy");
		set = shadowOf(alarms).getScheduledAlarms();
		assertEquals(1, set.size());
		assertEquals("gift", shadowOf(set.get(0).operation).getSavedIntent().getType());
		return set.get(0);
	}

	void setAppImportance(int importance) {
		// Only the app's own process is listed, with the importance under test.
		RunningAppProcessInfo process = new RunningAppProcessInfo("com.melrilio.se", 1, null);
		process.importance = importance;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
	}

	@Test
	public void firedAlarmPostsTheMessageWhileTheAppIsInTheBackground() throws Exception {
		ScheduledAlarm alarm = pushTwoPopOne();
		setAppImportance(RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		alarm.operation.send();
		// Idling the main looper runs what the fired alarm queued before the notifications are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Daily gift", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your gift is ready", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.icon, posted.get(0).getSmallIcon().getResId());
		assertEquals(SecondEarth.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void firedAlarmPostsNothingWhileTheAppIsInFront() throws Exception {
		ScheduledAlarm alarm = pushTwoPopOne();
		setAppImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}
}
