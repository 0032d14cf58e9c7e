/*
 * Checks the image popup that a fired image notification adds as an overlay window next to the
 * ordinary notification. Each test builds an activity, grants overlay permission and writes a real
 * PNG. showPopup schedules an image notification, fires its alarm and returns the newest
 * FrameLayout window, which popups() reads from the shadow window manager. Tests drive the popup
 * through its children (background image, second image, outlined text, close button) with clicks
 * and synthetic touches. tearDown removes every popup so windows don't carry into the next test.
 */
package com.ellevel.localnotification;

import static com.ellevel.localnotification.NotificationServiceTest.fire;
import static com.ellevel.localnotification.NotificationServiceTest.intentOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NotificationPopupTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private ShadowWindowManagerImpl windows;
    private String imagePath;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // The window manager's shadow keeps a list of every added view, the activity's window as
        // well as each popup.
        windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        // Without this permission no popup is added, as
        // noPopupWithoutOverlayPermissionOrLoadableImage checks.
        ShadowSettings.setCanDrawOverlays(true);
        File image = folder.newFile("gift.png");
        // A real 120x90 PNG in a per-test temporary folder, so decoding the image succeeds.
        ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "png", image);
        imagePath = image.getPath();
    }

    private FrameLayout showPopup(int id, String image) {
        // Arguments: id, day offset 0, 09:00, no repeat, title, message, ticker, image path, text
        // colour, stroke colour, text width offset 4, font name and source "popup"; the first test
        // checks that these land in the alarm's extras.
        NotificationService.SetNotificationWithImage(id, 0, 9, 0, 0, "Title", "Your gift is ready", "Ticker", image, "#FFEE00", "#202020", 4, "popup.ttf", "popup");
        // Firing the only pending alarm posts the notification and, when allowed, adds the popup.
        fire(alarms, alarms.peekNextScheduledAlarm());
        List<View> shown = popups();
        // The newest popup is last in the window list; the result is null when none was added,
        // which the permission and missing-image test relies on.
        return shown.isEmpty() ? null : (FrameLayout) shown.get(shown.size() - 1);
    }

    @After
    public void tearDown() {
        // Removes every popup a test left, so popup counts in the next test start from zero.
        NotificationService.RemoveAllNotifyWindows(RuntimeEnvironment.getApplication());
    }

    /** The popups shown, leaving out the activity's own window. */
    private List<View> popups() {
        List<View> popups = new ArrayList<>();
        for (View view : windows.getViews()) {
            // An exact class check: the activity's decor view extends FrameLayout and so is left
            // out.
            if (view.getClass() == FrameLayout.class) popups.add(view);
        }
        return popups;
    }

    private static void touch(View view, int action, float y) {
        // A single-pointer event at x 100 and the given y, with down and event times of 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
    }

    @Test
    public void firedAlarmWithImageShowsThePopupAndPostsTheNotification() {
        NotificationService.SetNotificationWithImage(6, 0, 9, 0, 0, "Title", "Your gift is ready", "Ticker", imagePath, "#FFEE00", "#202020", 4, "popup.ttf", "popup");
        Intent scheduled = intentOf(alarms.peekNextScheduledAlarm());
        assertEquals(imagePath, scheduled.getStringExtra("notification_image"));
        assertEquals("#FFEE00", scheduled.getStringExtra("text_color"));
        assertEquals("#202020", scheduled.getStringExtra("text_stroke_color"));
        assertEquals(4, scheduled.getIntExtra("text_width_offset", 0));
        assertEquals("popup.ttf", scheduled.getStringExtra("text_font_name"));
        fire(alarms, alarms.peekNextScheduledAlarm());

        assertEquals(1, popups().size());
        FrameLayout popup = (FrameLayout) popups().get(0);
        // From Android 8 an app's overlay window must be of the application-overlay type.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) popup.getLayoutParams()).type);
        // Children in order: background image (the touch target), second image, outlined text,
        // close button.
        assertEquals(4, popup.getChildCount());
        assertNotNull(((ImageView) popup.getChildAt(0)).getDrawable());
        assertNotNull(((ImageView) popup.getChildAt(1)).getDrawable());
        NotificationTextView text = (NotificationTextView) popup.getChildAt(2);
        assertEquals("Your gift is ready", text.getText().toString());
        // The text colour becomes the inner (fill) colour and the stroke colour the outer one.
        assertEquals(Color.parseColor("#FFEE00"), text.mInnerColor);
        assertEquals(Color.parseColor("#202020"), text.mOuterColor);
        assertNotNull(((Button) popup.getChildAt(3)).getBackground());
        assertNotNull(notifications.getNotification(6));
    }

    @Test
    public void closeButtonAndCleanAllRemovePopups() {
        FrameLayout first = showPopup(1, imagePath);
        showPopup(2, imagePath);
        assertEquals(2, popups().size());

        // The close button removes only its own popup; the second stays until
        // CleanAllNotifications removes it and every posted notification.
        first.getChildAt(3).performClick();
        assertEquals(1, popups().size());

        NotificationService.CleanAllNotifications();
        assertTrue(popups().isEmpty());
        assertEquals(0, notifications.size());
    }

    @Test
    public void tapOpensTheAppAndClosesAllPopups() {
        FrameLayout popup = showPopup(1, imagePath);
        showPopup(2, imagePath);
        View background = popup.getChildAt(0);

        // An 8-pixel move between down and up still counts as a tap: the app opens with source
        // "popup", and both popups close, not only the tapped one.
        touch(background, MotionEvent.ACTION_DOWN, 100);
        touch(background, MotionEvent.ACTION_MOVE, 108);
        touch(background, MotionEvent.ACTION_UP, 108);

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("popup", opened.getStringExtra("notification_source"));
        // The start comes from the application rather than an activity, so it must carry NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(popups().isEmpty());
    }

    @Test
    public void verticalDragMovesThePopupWithoutOpeningTheApp() {
        FrameLayout popup = showPopup(1, imagePath);
        View background = popup.getChildAt(0);

        // A 50-pixel downward drag leaves the window's y at 50, starts no activity and keeps the
        // popup open.
        touch(background, MotionEvent.ACTION_DOWN, 100);
        touch(background, MotionEvent.ACTION_MOVE, 150);
        touch(background, MotionEvent.ACTION_UP, 150);

        assertEquals(50, ((WindowManager.LayoutParams) popup.getLayoutParams()).y);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(1, popups().size());
    }

    @Test
    public void noPopupWithoutOverlayPermissionOrLoadableImage() {
        // An image path that doesn't exist yields no popup.
        assertNull(showPopup(1, new File(folder.getRoot(), "missing.png").getPath()));
        // With the permission revoked even a loadable image shows none; in both cases the
        // notification itself is still posted.
        ShadowSettings.setCanDrawOverlays(false);
        assertNull(showPopup(2, imagePath));
        assertNotNull(notifications.getNotification(1));
        assertNotNull(notifications.getNotification(2));
    }

    @Test
    public void popupClosesItselfAfterSixtySeconds() throws Exception {
        FrameLayout popup = showPopup(1, imagePath);
        // Waits 61 seconds of real time, one past the sixty-second limit, then drains the main
        // looper so the removal runs; the popup must also end up detached from any parent.
        Thread.sleep(61 * 1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popups().isEmpty());
        assertNull(popup.getParent());
    }

    @Test
    public void textDrawsTheStrokeInTheOuterColourThenTheFillInTheInner() {
        // The outer (stroke) colour comes before the inner (fill) colour, as the draw order
        // checked below shows.
        final NotificationTextView text = new NotificationTextView(RuntimeEnvironment.getApplication(), Color.BLACK, Color.YELLOW);
        text.setText("Hello");
        // Measured and laid out at 400x100 so draw has a size to render the text into.
        text.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        text.layout(0, 0, 400, 100);
        final List<Integer> colours = new ArrayList<>();
        final List<Float> strokes = new ArrayList<>();
        // Records the view paint's colour and stroke width at each drawText call instead of
        // drawing.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(CharSequence chars, int start, int end, float x, float y, Paint paint) {
                // Each pass's run is drawn with a working copy; the view's own paint holds the pass's state.
                colours.add(text.getPaint().getColor());
                strokes.add(text.getPaint().getStrokeWidth());
            }
        };

        text.draw(canvas);

        // Two passes: the stroke in black at width 3, then the fill in yellow; after drawing, the
        // view's text colour is left at the fill colour.
        assertEquals(2, colours.size());
        assertEquals(Color.BLACK, (int) colours.get(0));
        assertEquals(3f, strokes.get(0), 0f);
        assertEquals(Color.YELLOW, (int) colours.get(1));
        assertEquals(Color.YELLOW, text.getCurrentTextColor());

        // A view made with only a context, as a layout inflates it, draws too.
        new NotificationTextView(RuntimeEnvironment.getApplication()).draw(canvas);
    }
}
