/*
 * Drives the plug-in the way a game script would, inside a Robolectric activity, and prints what
 * Android ends up holding instead of asserting it. It schedules a daily-repeating reward
 * notification and a one-off image notification, lists their alarms, fires them all at once and
 * drains the main looper so the broadcasts post the notifications and the gift popup. It then taps
 * the reward notification and reads back which source opened the game.
 */
package com.ellevel.localnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * The start: plays the Unity game's part against the plug-in, with Android played by Robolectric.
 * Not part of the default test run: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void playTheGamesPart() throws Exception {
        // Setting the activity up runs its onCreate, which stores it in
        // UnityPlayer.currentActivity before any NotificationService call below.
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
        File gift = new File(game.getFilesDir(), "gift.png");
        // A real 160x120 PNG in the app's files directory, so the image notification has a file it
        // can decode.
        ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "png", gift);
        // Overlay permission is granted so the gift alarm can add its popup window.
        ShadowSettings.setCanDrawOverlays(true);

        // What a game's script calls.
        NotificationService.SetNotification(1, 1, 9, 0, 86400, "Daily reward", "Your daily reward is waiting", "Daily reward", "daily_reward");
        // Id 2 fires today at 20:30 with no repeat; the image path, text colour, stroke colour,
        // width offset 0, font name and source follow the ticker.
        NotificationService.SetNotificationWithImage(2, 0, 20, 30, 0, "Gift", "A gift is waiting for you!", "Gift", gift.getPath(), "#FFFFFF", "#000000", 0, "null", "gift_popup");

        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent extras = shadowOf(alarm.operation).getSavedIntent();
            System.out.println("alarm " + extras.getIntExtra("id", 0) + " set for " + time.format(new Date(alarm.triggerAtTime)));
        }

        // Android fires the alarms when their time comes.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Fires every alarm now, whatever its trigger time.
            alarms.fireAlarm(alarm);
        }
        // Draining the main looper delivers the queued broadcasts, which post the notifications
        // and add the popup.
        shadowOf(game.getMainLooper()).idle();

        NotificationManager manager = game.getSystemService(NotificationManager.class);
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            System.out.println("posted: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        boolean popupShown = false;
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            // Only an exact FrameLayout counts; the activity's own decor view subclasses
            // FrameLayout and fails this check.
            popupShown |= window.getClass() == FrameLayout.class;
        }
        System.out.println("popup shown: " + popupShown);

        // The player taps the daily reward notification.
        shadowOf(manager).getNotification(1).contentIntent.send();
        // Building an activity with the started intent makes it current, as tapping on a device
        // would.
        Intent opened = shadowOf(game.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(UnityPlayerActivity.class, opened).setup();
        System.out.println("GetIntent(\"notification_source\") in the opened activity: " + NotificationService.GetIntent("notification_source"));
    }
}
