/*
 * Tests the scheduling, posting and clearing calls of NotificationService against Robolectric's
 * alarm and notification managers. setUp builds the activity so the static calls have a current
 * activity. Scheduling tests read back each ScheduledAlarm and the extras saved in its
 * PendingIntent; posting tests fire the alarm with fire(), which NotificationPopupTest imports
 * along with intentOf. clockTime builds the expected local trigger time from a day offset and a
 * clock time.
 */
package com.ellevel.localnotification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Fires the alarm as Android does: its PendingIntent is sent and the broadcast delivered. */
    static void fire(ShadowAlarmManager alarms, ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        // The broadcast is dispatched on the main looper, so idling it runs the receiver before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent intentOf(ScheduledAlarm alarm) {
        // The intent saved in the alarm's PendingIntent, which carries the extras the receiver
        // gets.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private static long clockTime(int daysToPlus, int hour, int minute) {
        // Example: clockTime(2, 9, 30) is two days from now at 09:30:00.000 local time; with
        // offset 0 the result can lie in the past if that time has already gone by today.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_YEAR, daysToPlus);
        expected.set(Calendar.HOUR_OF_DAY, hour);
        expected.set(Calendar.MINUTE, minute);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        return expected.getTimeInMillis();
    }

    @Test
    public void setNotificationSchedulesOneExactAlarmWithTheExtras() {
        // Arguments: id 7, two days ahead, 09:30, repeat 0 seconds, title, message, ticker,
        // source.
        NotificationService.SetNotification(7, 2, 9, 30, 0, "Title", "Message", "Ticker", "daily");

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(clockTime(2, 9, 30), alarm.triggerAtTime);
        // A wall-clock alarm that wakes the device and is allowed to fire even in idle mode.
        assertTrue(alarm.allowWhileIdle);
        Intent intent = intentOf(alarm);
        assertEquals(NotificationService.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("id", 0));
        assertEquals("Title", intent.getStringExtra("title"));
        assertEquals("Message", intent.getStringExtra("message"));
        assertEquals("Ticker", intent.getStringExtra("ticker"));
        assertEquals("daily", intent.getStringExtra("notification_source"));
        // With repeat 0 no repeat_time extra is written at all.
        assertFalse(intent.hasExtra("repeat_time"));
    }

    @Test
    public void schedulingRules() {
        // A negative day offset acts as 0: today at the given clock time.
        NotificationService.SetNotification(1, -3, 8, 5, 0, "Old", "m", "t", "s");
        assertEquals(clockTime(0, 8, 5), alarms.getScheduledAlarms().get(0).triggerAtTime);

        // The same id again leaves one alarm, carrying the newer extras.
        NotificationService.SetNotification(1, 1, 8, 5, 60, "New", "m", "t", "s");
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(clockTime(1, 8, 5), scheduled.get(0).triggerAtTime);
        assertEquals("New", intentOf(scheduled.get(0)).getStringExtra("title"));
        assertEquals(60, intentOf(scheduled.get(0)).getIntExtra("repeat_time", 0));
    }

    @Test
    public void firedAlarmPostsTheNotification() {
        NotificationService.SetNotification(3, 0, 12, 0, 0, "Title", "Message", "Ticker", "reward");
        fire(alarms, alarms.peekNextScheduledAlarm());

        Notification notification = notifications.getNotification(3);
        assertNotNull(notification);
        // The channel must also exist on the manager, as Android 8 and later require for posting.
        assertEquals("my_channel_01", notification.getChannelId());
        assertNotNull(((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("my_channel_01"));
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Message", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Ticker", notification.tickerText.toString());
        assertNotNull(notification.getSmallIcon());
        assertNotNull(notification.getLargeIcon());
        // Vibration pattern: wait 1000 ms, then vibrate for 1000 ms.
        assertArrayEquals(new long[]{1000, 1000}, notification.vibrate);
        assertNotNull(notification.sound);
        // Tapping opens UnityPlayerActivity with the source given at scheduling.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("reward", open.getStringExtra("notification_source"));
        // A one-off notification schedules nothing further.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void repeatingNotificationSchedulesItsNextOccurrenceAtTheSameClockTime() {
        // 86400 s is one day: after firing, the next alarm is tomorrow at exactly 10:15, at the
        // same clock time, and keeps the repeat and the extras.
        NotificationService.SetNotification(4, 0, 10, 15, 86400, "Daily", "Come back", "", "repeat");
        fire(alarms, alarms.peekNextScheduledAlarm());

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(clockTime(1, 10, 15), scheduled.get(0).triggerAtTime);
        Intent next = intentOf(scheduled.get(0));
        assertEquals(86400, next.getIntExtra("repeat_time", 0));
        assertEquals("Daily", next.getStringExtra("title"));
        assertNotNull(notifications.getNotification(4));

        // A repeat shorter than a day comes that long after the alarm fired.
        NotificationService.CancelNotification(4);
        NotificationService.SetNotification(5, 0, 10, 15, 43200, "Twice a day", "Come back", "", "repeat");
        // The firing moment isn't known exactly, so the next trigger is bracketed between before
        // and after plus 43200000 ms (12 hours).
        long before = System.currentTimeMillis();
        fire(alarms, alarms.peekNextScheduledAlarm());
        long after = System.currentTimeMillis();
        long next12h = alarms.peekNextScheduledAlarm().triggerAtTime;
        assertTrue(next12h >= before + 43200000L && next12h <= after + 43200000L);
    }

    @Test
    public void cancelNotificationRemovesOnlyThatAlarm() {
        NotificationService.SetNotification(1, 1, 9, 0, 0, "One", "m", "t", "s");
        NotificationService.SetNotification(2, 1, 9, 0, 0, "Two", "m", "t", "s");

        // Only the alarm with id 1 goes; the alarm with id 2, set for the same time, stays.
        NotificationService.CancelNotification(1);

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(2, intentOf(scheduled.get(0)).getIntExtra("id", 0));
    }

    @Test
    public void cleanNotificationRemovesOneShownAndCleanAllRemovesEvery() {
        NotificationService.SetNotification(1, 0, 9, 0, 0, "One", "m", "t", "s");
        NotificationService.SetNotification(2, 0, 9, 0, 0, "Two", "m", "t", "s");
        // Each fire removes that alarm, so the second peek returns the other one.
        fire(alarms, alarms.peekNextScheduledAlarm());
        fire(alarms, alarms.peekNextScheduledAlarm());
        assertEquals(2, notifications.size());

        NotificationService.CleanNotification(1);
        assertNull(notifications.getNotification(1));
        assertNotNull(notifications.getNotification(2));

        NotificationService.CleanAllNotifications();
        assertEquals(0, notifications.size());
    }

    @Test
    public void getIntentReadsWhatOpenedTheAppUntilCleared() throws Exception {
        NotificationService.SetNotification(5, 0, 9, 0, 0, "Title", "m", "t", "gift");
        fire(alarms, alarms.peekNextScheduledAlarm());
        // Sending the content intent starts the activity; building one with that intent makes it
        // current, and the test expects GetIntent to return the source it carries.
        notifications.getNotification(5).contentIntent.send();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(UnityPlayerActivity.class, opened).setup();

        assertEquals("gift", NotificationService.GetIntent("notification_source"));
        // After clearing, the same key reads back null.
        NotificationService.ClearIntent();
        assertNull(NotificationService.GetIntent("notification_source"));
    }

    @Test
    public void areNotificationsEnabledFollowsTheSystemSetting() {
        // The shadow's enabled flag stands in for the user's system setting.
        notifications.setNotificationsEnabled(false);
        assertFalse(NotificationService.AreNotificationsEnabled());
        notifications.setNotificationsEnabled(true);
        assertTrue(NotificationService.AreNotificationsEnabled());
    }

    @Test
    public void openNotificationSettingsStartsTheAppsSettingsScreen() {
        NotificationService.OpenNotificationSettings();

        // Started from the activity itself, so it is read from the activity's shadow, unlike the
        // popup tap, which starts from the application.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(activity.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
