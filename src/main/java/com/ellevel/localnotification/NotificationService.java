/*
 * Schedules local notifications through AlarmManager and shows them when the alarm's broadcast
 * arrives. The public entry points use UnityPlayer.currentActivity as the context and pack every
 * field of the notification into intent extras. They then register an exact alarm whose
 * PendingIntent request code is the notification id. onReceive unpacks the same extras, schedules
 * the next run of a repeating alarm, optionally adds a draggable overlay popup built from an
 * image, and finally posts a system notification. Open popups are tracked in a static list shared
 * by the tap handler, the close button, a 60-second removal thread and RemoveAllNotifyWindows.
 */
package com.ellevel.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.NotificationManagerCompat;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * BroadcastReceiver that is also the alarm target: its static methods schedule, cancel and clear
 * notifications, and its onReceive displays them.
 */
public class NotificationService extends BroadcastReceiver {
    /**
     * Plain text notification: passes empty strings for every image setting and 0 for the width
     * offset, so onReceive sees an empty image path and skips the overlay popup.
     */
    public static void SetNotification(int id, int daysToPlus, int hourToNotify, int minToNotify, int repeatSeconds, String title, String message, String ticker, String notificationSource) {
        SetNotification(UnityPlayer.currentActivity, id, daysToPlus, hourToNotify, minToNotify, repeatSeconds, title, message, ticker, "", "", "", 0, "", notificationSource);
    }

    /**
     * Same as SetNotification plus the popup settings. imagePath is read from assets when it
     * starts with the prefix tested in GetBitmap, and as a file path otherwise. The colors go
     * through Color.parseColor, and imageTextFont is an asset name in the same folder as the popup
     * background.
     */
    public static void SetNotificationWithImage(int id, int daysToPlus, int hourToNotify, int minToNotify, int repeatSeconds, String title, String message, String ticker, String imagePath, String imageTextColor, String imageTextStrokeColor, int imageTextWidthOffset, String imageTextFont, String notificationSource) {
        SetNotification(UnityPlayer.currentActivity, id, daysToPlus, hourToNotify, minToNotify, repeatSeconds, title, message, ticker, imagePath, imageTextColor, imageTextStrokeColor, imageTextWidthOffset, imageTextFont, notificationSource);
    }

    /**
     * Builds the first fire time as hourToNotify:minToNotify:00.000 today, moved forward by
     * daysToPlus days. Nothing keeps that time in the future: with daysToPlus 0 and a clock time
     * already passed, the trigger lies in the past, and AlarmManager delivers such an alarm right
     * away.
     */
    private static void SetNotification(Context context, int id, int daysToPlus, int hourToNotify, int minToNotify, int repeatSeconds, String title, String message, String ticker, String imagePath, String imageTextColor, String imageTextStrokeColor, int imageTextWidthOffset, String imageTextFont, String notificationSource) {
        // Negative day offsets are clamped so the alarm is never placed on an earlier day; -2
        // becomes 0.
        if (daysToPlus < 0) daysToPlus = 0;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourToNotify);
        calendar.set(Calendar.MINUTE, minToNotify);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The days are added after the clock fields are set, and Calendar rolls the month and
        // year. So 2 days from the 30th of a 31-day month lands on the 1st of the next month.
        calendar.add(Calendar.DAY_OF_YEAR, daysToPlus);

        Intent alarmIntent = new Intent(context, NotificationService.class);
        alarmIntent.putExtra("ticker", ticker);
        alarmIntent.putExtra("title", title);
        alarmIntent.putExtra("message", message);
        alarmIntent.putExtra("notification_image", imagePath);
        alarmIntent.putExtra("text_color", imageTextColor);
        alarmIntent.putExtra("text_stroke_color", imageTextStrokeColor);
        alarmIntent.putExtra("text_width_offset", imageTextWidthOffset);
        alarmIntent.putExtra("text_font_name", imageTextFont);
        alarmIntent.putExtra("notification_source", notificationSource);
        alarmIntent.putExtra("id", id);

        // Only a positive period adds the extra; onReceive reads a missing "repeat_time" as 0 and
        // then does not reschedule.
        if (repeatSeconds > 0) {
            alarmIntent.putExtra("repeat_time", repeatSeconds);
        }

        // The hour and minute travel with the alarm so that each repeat of a day or more lands on
        // the same clock time, not on the moment the alarm fired.
        alarmIntent.putExtra("fire_hour", hourToNotify);
        alarmIntent.putExtra("fire_minute", minToNotify);

        // Registers the alarm; id is used as the PendingIntent request code here and is read back
        // from the "id" extra as the notification id.
        SetNotification(context, calendar, id, alarmIntent);
    }

    /**
     * Schedules the next run of a repeating notification from onReceive, counted from the current
     * moment rather than from the previous trigger. Example: a 3600-second repeat received at
     * 10:00:02 schedules 11:00:02, so a period under a day carries any delivery delay forward.
     */
    private static void SetNotificationAfterSeconds(Context context, int id, int secondsToNotify, int hourToNotify, int minToNotify, int repeatSeconds, String title, String message, String ticker, String imagePath, String imageTextColor, String imageTextStrokeColor, int imageTextWidthOffset, String imageTextFont, String notificationSource) {
        Calendar calendar = Calendar.getInstance();
        // The seconds are added first. For an offset of a day or more the hour and minute are then
        // overwritten, so only the date change from the offset remains. For example, 86400 added
        // at 09:00:05 on day D gives D+1 at 09:00:00. A shorter offset is kept as it is.
        calendar.add(Calendar.SECOND, secondsToNotify);
        if (secondsToNotify >= 86400) {
            calendar.set(Calendar.HOUR_OF_DAY, hourToNotify);
            calendar.set(Calendar.MINUTE, minToNotify);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }

        Intent alarmIntent = new Intent(context, NotificationService.class);
        alarmIntent.putExtra("ticker", ticker);
        alarmIntent.putExtra("title", title);
        alarmIntent.putExtra("message", message);
        alarmIntent.putExtra("notification_image", imagePath);
        alarmIntent.putExtra("text_color", imageTextColor);
        alarmIntent.putExtra("text_stroke_color", imageTextStrokeColor);
        alarmIntent.putExtra("text_width_offset", imageTextWidthOffset);
        alarmIntent.putExtra("text_font_name", imageTextFont);
        alarmIntent.putExtra("notification_source", notificationSource);
        alarmIntent.putExtra("id", id);

        if (repeatSeconds > 0) {
            alarmIntent.putExtra("repeat_time", repeatSeconds);
        }

        alarmIntent.putExtra("fire_hour", hourToNotify);
        alarmIntent.putExtra("fire_minute", minToNotify);

        SetNotification(context, calendar, id, alarmIntent);
    }

    /**
     * Registers one RTC_WAKEUP alarm for the wall-clock time in calendar. The request code is
     * notificationId, and FLAG_UPDATE_CURRENT reuses the PendingIntent for that id with the new
     * extras. AlarmManager then replaces the earlier alarm for the same PendingIntent instead of
     * adding a second one.
     */
    private static void SetNotification(Context context, Calendar calendar, int notificationId, Intent alarmIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Below KitKat, set is still exact. KitKat through Lollipop use setExact to keep the exact
        // time. Marshmallow and later use setExactAndAllowWhileIdle, so the alarm can also fire
        // while the device is idle in Doze.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), PendingIntent.getBroadcast(context, notificationId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else if (android.os.Build.VERSION_CODES.KITKAT <= android.os.Build.VERSION.SDK_INT && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), PendingIntent.getBroadcast(context, notificationId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), PendingIntent.getBroadcast(context, notificationId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Cancels the pending alarm for this id. The intent carries no extras, but PendingIntent
     * matching ignores extras and compares the component and request code, so it finds the one
     * registered by SetNotification. A notification already shown stays; CleanNotification removes
     * that.
     */
    public static void CancelNotification(int notificationId) {
        Context context = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, NotificationService.class);
        alarmManager.cancel(PendingIntent.getBroadcast(context, notificationId, alarmIntent, 0));
    }

    /**
     * Removes a posted notification by the id onReceive passed to notify; a pending alarm for that
     * id stays scheduled.
     */
    public static void CleanNotification(int notificationId) {
        Context context = UnityPlayer.currentActivity;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Removes every posted notification of the app and every overlay popup still open; scheduled
     * alarms are left in place.
     */
    public static void CleanAllNotifications() {
        Context context = UnityPlayer.currentActivity;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        RemoveAllNotifyWindows(context);
    }

    /**
     * Detaches each popup still attached to a window (non-null parent), then empties the tracking
     * list. A failed removal is only printed, so the remaining popups are still removed. The list
     * is copy-on-write, so the loop walks a snapshot even while the timer thread removes entries.
     */
    public static void RemoveAllNotifyWindows(Context context) {
        if (notifyLayouts != null && !notifyLayouts.isEmpty()) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            for (FrameLayout item : notifyLayouts) {
                if (item != null && item.getParent() != null) {
                    try {
                        wm.removeView(item);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            notifyLayouts.clear();
        }
    }

    /**
     * Reads a string extra from the intent that started the current activity; both the
     * notification tap and the popup tap put "notification_source" there. Returns null when the
     * key is absent.
     */
    public static String GetIntent(String key) {
        Activity activity = UnityPlayer.currentActivity;
        return activity.getIntent().getStringExtra(key);
    }

    /**
     * Replaces the activity's intent with an empty one, so later GetIntent calls return null
     * instead of the same source again.
     */
    public static void ClearIntent() {
        Activity activity = UnityPlayer.currentActivity;
        activity.setIntent(new Intent());
    }

    /**
     * Reports whether the user allows notifications for this app; the overlay permission is not
     * part of this and is tested in onReceive.
     */
    public static boolean AreNotificationsEnabled() {
        return NotificationManagerCompat.from(UnityPlayer.currentActivity).areNotificationsEnabled();
    }

    /**
     * Opens the system screen for this app's notification settings. Oreo and later use the
     * documented package extra, and Lollipop up to Nougat pass the package and uid under the keys
     * "app_package" and "app_uid". KitKat gets the general app details page, and earlier versions
     * open nothing.
     */
    public static void OpenNotificationSettings() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, UnityPlayer.currentActivity.getPackageName());
                safedk_Activity_startActivity(UnityPlayer.currentActivity, intent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", UnityPlayer.currentActivity.getPackageName());
                intent.putExtra("app_uid", UnityPlayer.currentActivity.getApplicationInfo().uid);
                safedk_Activity_startActivity(UnityPlayer.currentActivity, intent);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName()));
                safedk_Activity_startActivity(UnityPlayer.currentActivity, intent);
            }
        } catch (Exception e) {
            // Any failure above falls back to the app details page; this call is outside the try,
            // so an exception here reaches the caller.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null));
            safedk_Activity_startActivity(UnityPlayer.currentActivity, intent);
        }
    }

    /**
     * Runs when an alarm fires. The next repeat is scheduled first, so the early return after a
     * failed app info lookup does not end a series. The optional popup comes next, and the system
     * notification is posted last.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String ticker = intent.getStringExtra("ticker");
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        String notificationSource = intent.getStringExtra("notification_source");
        String imagePath = intent.getStringExtra("notification_image");

        String imageTextColor = intent.getStringExtra("text_color");
        String imageTextStrokeColor = intent.getStringExtra("text_stroke_color");
        // A missing offset reads as 0, the value a plain notification sends.
        int imageTextWidthOffset = intent.getIntExtra("text_width_offset", 0);
        String imageTextFont = intent.getStringExtra("text_font_name");

        int id = intent.getIntExtra("id", 0);
        int repeatSeconds = intent.getIntExtra("repeat_time", 0);
        if (repeatSeconds > 0) {
            // Both scheduling methods always put these extras, so the 0 defaults are reached only
            // for an intent built elsewhere.
            int fireHour = intent.getIntExtra("fire_hour", 0);
            int fireMinute = intent.getIntExtra("fire_minute", 0);
            // schedule the next occurrence of a repeating notification
            SetNotificationAfterSeconds(context, id, repeatSeconds, fireHour, fireMinute, repeatSeconds, title, message, ticker, imagePath, imageTextColor, imageTextStrokeColor, imageTextWidthOffset, imageTextFont, notificationSource);
        }

        // The activity to open on tap comes from the receiver's meta-data entry
        // "launchActivityClassName". If the lookup fails, the field keeps its default, but
        // launchActivityClass stays null.
        Class<?> launchActivityClass = null;
        try {
            ComponentName componentName = new ComponentName(context, NotificationService.class);
            ActivityInfo activityInfo = context.getPackageManager().getReceiverInfo(componentName, PackageManager.GET_META_DATA);
            launchActivityClassName = activityInfo.metaData.getString("launchActivityClassName");
            launchActivityClass = Class.forName(launchActivityClassName);
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The popup is attempted only when an image path is set and the app may draw over other
        // apps. Before Marshmallow there is no runtime check for that permission, so it is taken
        // as allowed.
        boolean canDrawOverlays = false;
        if (!IsNullOrEmpty(imagePath)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                canDrawOverlays = true;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(context)) canDrawOverlays = true;
            }

            if (canDrawOverlays) {
                // Tapping the popup starts this intent; it carries the same "notification_source"
                // as the system notification, so the app sees the same value either way.
                final Intent popUpIntent = new Intent(context, launchActivityClass);
                popUpIntent.putExtra("notification_source", notificationSource);
                final Bitmap image = GetBitmap(imagePath, context);
                // If the image cannot be loaded, no popup is built and only the system
                // notification follows.
                if (image != null) {
                    final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    final float screenWidth = context.getResources().getDisplayMetrics().widthPixels;

                    final FrameLayout notifyLayout = new FrameLayout(context);

                    ImageView bg = new ImageView(context);
                    Bitmap bg_bitmap = GetBitmapFromAssets("InfGames/NotificationService/image_bg.png", context);
                    // One scale factor stretches the background to the full screen width and is
                    // reused for the image and close button, so their size relative to it stays
                    // the same. Example: a 540x200 background on a 1080-pixel-wide screen gives
                    // scale 2 and a 1080x400 background.
                    float scale = screenWidth / bg_bitmap.getWidth();
                    bg.setImageBitmap(bg_bitmap);
                    bg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    FrameLayout.LayoutParams paramBg = new FrameLayout.LayoutParams((int) (bg_bitmap.getWidth() * scale), (int) (bg_bitmap.getHeight() * scale), Gravity.CENTER);
                    notifyLayout.addView(bg, paramBg);

                    int bg_width = paramBg.width;
                    int bg_height = paramBg.height;

                    ImageView imageView = new ImageView(context);
                    imageView.setImageBitmap(image);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    FrameLayout.LayoutParams param = new FrameLayout.LayoutParams((int) (image.getWidth() * scale), (int) (image.getHeight() * scale), Gravity.LEFT | Gravity.TOP);
                    // Centers the image horizontally in the left half of the screen and shifts it
                    // 5 dp right. Example: screen 1080, scaled image 300 wide, 3x density: (540 -
                    // 300) / 2 + 15 = 135.
                    param.leftMargin = (int) ((screenWidth / 2f - param.width) / 2f + ConvertDpToPixel(5, context));
                    // Centers the image vertically in the part below a 30 dp top band. Example:
                    // bg_height 400, 3x density (band 90), image 200 high: (400 - 90 - 200) / 2 +
                    // 90 = 145.
                    param.topMargin = (int) (bg_height - ConvertDpToPixel(30, context) - param.height) / 2 + (int) ConvertDpToPixel(30, context);
                    notifyLayout.addView(imageView, param);

                    // A missing color, including the text "null", becomes black. Any other value
                    // must be a format Color.parseColor accepts, or it throws
                    // IllegalArgumentException and onReceive ends before posting the notification.
                    int textColor = IsNullOrEmpty(imageTextColor) ? Color.BLACK : Color.parseColor(imageTextColor);
                    int strokeColor = IsNullOrEmpty(imageTextStrokeColor) ? Color.BLACK : Color.parseColor(imageTextStrokeColor);
                    // The constructor takes the outline color before the fill color, so
                    // strokeColor is drawn behind and textColor on top.
                    NotificationTextView text_view = new NotificationTextView(context, strokeColor, textColor);
                    text_view.setGravity(Gravity.CENTER);
                    text_view.setText(message);

                    // 15 sp text with lines at 1.5 times the normal spacing.
                    text_view.setTextSize(15);
                    text_view.setLineSpacing(0, 1.5f);

                    // If the font asset cannot be loaded, the lookup logs and returns null, and
                    // the view keeps its default typeface.
                    String fontName = String.format("InfGames/NotificationService/%s", imageTextFont);
                    Typeface typeface = GetTypefaceFromAssets(fontName, context);
                    if (typeface != null) text_view.setTypeface(typeface);

                    // The text box covers the right half of the background plus 10 dp and the
                    // caller's offset in dp. It runs from below the 30 dp top band to 45 dp above
                    // the bottom. Example at 3x density, 1080x400 background, offset 0: width 540
                    // + 30 = 570, height 400 - 90 - 135 = 175.
                    FrameLayout.LayoutParams paramText = new FrameLayout.LayoutParams(bg_width / 2 + (int) ConvertDpToPixel(10 + imageTextWidthOffset, context), bg_height - (int) ConvertDpToPixel(30, context) - (int) ConvertDpToPixel(45, context), Gravity.RIGHT | Gravity.TOP);
                    paramText.rightMargin = (int) ConvertDpToPixel(10, context);
                    paramText.topMargin = (int) ConvertDpToPixel(30, context);
                    notifyLayout.addView(text_view, paramText);

                    // The close button removes only its own popup, from the screen and from the
                    // tracking list; the timer thread then finds it gone and does nothing.
                    Button button = new Button(context);
                    Bitmap button_bitmap = GetBitmapFromAssets("NotificationService/image_close.png", context);
                    button.setBackground(GetDrawableFromAssets("NotificationService/image_close.png", context));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            windowManager.removeView(notifyLayout);
                            RemoveFrameLayout(notifyLayout);
                        }
                    });
                    // Sized from the button bitmap times the same scale, in the top right corner 3
                    // dp down and 5 dp in.
                    FrameLayout.LayoutParams paramButton = new FrameLayout.LayoutParams((int) (button_bitmap.getWidth() * scale), (int) (button_bitmap.getHeight() * scale), Gravity.RIGHT | Gravity.TOP);
                    paramButton.topMargin = (int) ConvertDpToPixel(3, context);
                    paramButton.rightMargin = (int) ConvertDpToPixel(5, context);
                    notifyLayout.addView(button, paramButton);

                    // A full-width overlay window as tall as the scaled background, placed at the
                    // top left. FLAG_NOT_FOCUSABLE leaves key input with the window behind it.
                    // Oreo and later require TYPE_APPLICATION_OVERLAY in place of TYPE_PHONE for
                    // such windows.
                    final WindowManager.LayoutParams win_display_params = new WindowManager.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            bg_height,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);
                    win_display_params.gravity = Gravity.LEFT | Gravity.TOP;
                    win_display_params.x = 0;
                    win_display_params.y = 0;

                    bg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            return;
                        }
                    });
                    // vertical drag moves the popup, a tap opens the app
                    bg.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Returning true for every event consumes the whole gesture. The drag
                            // fields are static, so all popups share them.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                dragDownX = dragLastX = (int) event.getRawX();
                                dragDownY = dragLastY = (int) event.getRawY();
                                dragIsMove = false;
                            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                int dX = (int) event.getRawX() - dragLastX;
                                int dY = (int) event.getRawY() - dragLastY;

                                // Movement of 10 pixels or less on both axes since the last
                                // recorded point is ignored, so a slightly shaky tap still counts
                                // as a tap. Past that the gesture is a drag and the reference
                                // point moves, but only a vertical step over 10 shifts the window.
                                // Example: dX 15, dY 4 marks a drag without moving the popup.
                                if (Math.abs(dX) > 10 || Math.abs(dY) > 10) {
                                    dragIsMove = true;
                                    dragLastX = (int) event.getRawX();
                                    dragLastY = (int) event.getRawY();

                                    if (Math.abs(dY) > 10) {
                                        win_display_params.y = win_display_params.y + dY;
                                        windowManager.updateViewLayout(notifyLayout, win_display_params);
                                    }
                                }
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                // A release with no drag opens the app in a new task, which
                                // starting an activity from a receiver's context requires. It then
                                // closes every open popup, not only this one.
                                if (!dragIsMove) {
                                    popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    safedk_Context_startActivity(context, popUpIntent);
                                    RemoveAllNotifyWindows(context);
                                }
                            }

                            return true;
                        }
                    });

                    // Removes the popup after 60 seconds unless it is already out of the tracking
                    // list, as happens after the close button, a tap or CleanAllNotifications. A
                    // failing removeView is ignored.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(60 * 1000);
                            } catch (InterruptedException e) {
                            }
                            if (notifyLayouts.contains(notifyLayout)) {
                                RemoveFrameLayout(notifyLayout);
                                try {
                                    windowManager.removeView(notifyLayout);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }.start();

                    // The window is shown and then tracked, so RemoveAllNotifyWindows and the
                    // timer thread can find it.
                    windowManager.addView(notifyLayout, win_display_params);
                    AddFrameLayout(notifyLayout);
                }
            }
        }

        // Intent for tapping the system notification. The request code is the notification id, so
        // each id keeps its own PendingIntent. FLAG_UPDATE_CURRENT refreshes the
        // "notification_source" extra when the same id fires again.
        final Intent resultIntent = new Intent(context, launchActivityClass);
        resultIntent.putExtra("notification_source", notificationSource);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context);

        // Oreo and later need a channel. Creating "my_channel_01" on every delivery leaves an
        // existing channel's importance as it is. High importance allows heads-up display.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel androidChannel = new NotificationChannel("my_channel_01", " ", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(androidChannel);

            builder = new Notification.Builder(context)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setChannelId("my_channel_01")
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(resultPendingIntent);
        } else {
            builder.setContentIntent(resultPendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(resultPendingIntent);
        }

        // The small icon is the launcher icon from the app's ApplicationInfo; if the package
        // lookup fails, the method returns without posting anything.
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            builder.setSmallIcon(appInfo.icon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        Resources res = context.getResources();
        // Looks up a drawable named "app_icon" by name at run time; getIdentifier returns 0 when
        // no such resource exists.
        int resIdLauncherIcon = res.getIdentifier("app_icon", "drawable", context.getPackageName());
        Bitmap icon = BitmapFactory.decodeResource(res, resIdLauncherIcon);
        builder.setLargeIcon(icon);

        if (ticker != null && ticker.length() > 0) builder.setTicker(ticker);

        // Default notification sound plus a pattern of 1000 ms delay then 1000 ms vibration. On
        // Oreo and later the channel's settings govern sound and vibration instead of these
        // builder values.
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        long[] pattern = {1000, 1000};
        builder.setVibrate(pattern);

        Notification notification = builder.build();
        // Posting with an id already shown replaces that notification; CleanNotification removes
        // it by the same id.
        notificationManager.notify(id, notification);
    }

    /**
     * Creates the list lazily as a copy-on-write list, since it is read and changed from the UI
     * thread and the timer thread. A layout is added at most once.
     */
    private static void AddFrameLayout(FrameLayout notifyLayout) {
        if (notifyLayouts == null)
            notifyLayouts = new CopyOnWriteArrayList<FrameLayout>();

        if (!notifyLayouts.contains(notifyLayout))
            notifyLayouts.add(notifyLayout);
    }

    /**
     * Only drops the layout from tracking; detaching its window is up to the caller.
     */
    private static void RemoveFrameLayout(FrameLayout notifyLayout) {
        if (notifyLayouts != null && notifyLayouts.contains(notifyLayout))
            notifyLayouts.remove(notifyLayout);
    }

    /**
     * Paths with the prefix tested here are asset paths; anything else is opened as a file. path
     * must not be null, which onReceive checks first.
     */
    private static Bitmap GetBitmap(String path, Context context) {
        if (path.startsWith("JoyfortGames"))
            return GetBitmapFromAssets(path, context);
        return GetBitmapFromInternalStorage(path);
    }

    /**
     * Any failure, such as a missing file, is logged and gives null; BitmapFactory also returns
     * null for data it cannot decode.
     */
    private static Bitmap GetBitmapFromInternalStorage(String path) {
        try {
            File file = new File(path);
            InputStream inputStream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return bitmap;
        } catch (Exception e) {
            Log.e("unity", "GetBitmapFromInternalStorage File does not exist! " + path);
        }
        return null;
    }

    /**
     * Same null-on-failure rule for files packed in the APK assets.
     */
    private static Bitmap GetBitmapFromAssets(String path, Context context) {
        try {
            InputStream inputStream = context.getAssets().open(path);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return bitmap;
        } catch (Exception e) {
            Log.e("unity", "GetDrawableFromAssets File does not exist! " + path);
        }
        return null;
    }

    /**
     * Loads the close button's background; on failure it returns null and the button gets no
     * background image.
     */
    private static Drawable GetDrawableFromAssets(String path, Context context) {
        try {
            InputStream inputStream = context.getAssets().open(path);
            Drawable drawable = Drawable.createFromStream(inputStream, null);
            inputStream.close();
            return drawable;
        } catch (Exception e) {
            Log.e("unity", "GetDrawableFromAssets File does not exist! " + path);
        }
        return null;
    }

    /**
     * Typeface.createFromAsset throws when the asset is missing; the exception is logged and null
     * lets the caller keep the default face.
     */
    private static Typeface GetTypefaceFromAssets(String path, Context context) {
        try {
            return Typeface.createFromAsset(context.getAssets(), path);
        } catch (Exception e) {
            Log.e("unity", "GetTypefaceFromAssets File does not exist! " + path);
        }
        return null;
    }

    /**
     * Converts dp to pixels with densityDpi / 160, the baseline density. Example: at 480 dpi, 30
     * dp becomes 90 pixels.
     */
    private static float ConvertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Treats null, an empty string and the literal text "null" alike as no value.
     */
    private static boolean IsNullOrEmpty(String str) {
        return str == null || str.isEmpty() || str.equals("null");
    }

    /**
     * Starts an activity after a debug log line, skipping a null intent; used for the settings
     * screens.
     */
    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Context variant used by the popup tap; from a non-activity context the intent must carry
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static void safedk_Context_startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Raw screen position where the current touch began.
     */
    private static int dragDownX;
    private static int dragDownY;
    /**
     * Raw position of the last accepted move; each delta is measured from here.
     */
    private static int dragLastX;
    private static int dragLastY;
    /**
     * Set once the current gesture moves more than 10 pixels, so that its release does not open
     * the app.
     */
    private static boolean dragIsMove;
    /**
     * Open popup layouts; null until the first popup is added.
     */
    private static List<FrameLayout> notifyLayouts;
    /**
     * Default class name of the activity opened on tap.
     */
    private static String launchActivityClassName = "com.unity3d.player.UnityPlayerActivity";
    private static WindowManager windowManager;
}
