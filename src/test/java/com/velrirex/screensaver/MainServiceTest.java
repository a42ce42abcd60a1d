/*
 * Drives MainService under Robolectric and checks what it puts on screen: a full-display black
 * bitmap in an overlay window, a transparent circle that follows a touch, a blackout 100 ms after
 * lifting, removal on a double tap, and an ongoing foreground notification whose tap starts the
 * service again. Tests start the service through start(), read windows through overlays() and
 * pixels through bitmap(), and send touches with explicit event times so gesture timing is set by
 * the test. The window and pixel helpers are package-visible so MainActivityTest reuses them.
 */
package com.velrirex.screensaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velrirex.screensaver.service.MainService;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the views that Robolectric's window manager shadow has seen added and not yet
     * removed, so a removed overlay drops out of the list.
     */
    static List<View> overlays(Context context) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /**
     * The casts require the overlay to be an ImageView showing a BitmapDrawable. Tests keep the
     * returned bitmap and read it again after later touches, so they rely on the overlay drawing
     * into this same object.
     */
    static Bitmap bitmap(View overlay) {
        return ((BitmapDrawable) ((ImageView) overlay).getDrawable()).getBitmap();
    }

    /** Black everywhere but the icon: a white 96 px shape centred at a quarter of the height. */
    static void assertBlackWithIcon(Bitmap bmp) {
        assertEquals(Color.BLACK, bmp.getPixel(0, 0));
        // Both probes sit on the vertical centre line, 2 px above and 48 px below the
        // quarter-height line. For a 1920 px tall bitmap they read rows 478 and 528, so the white
        // shape must lie below that line and reach 48 px under it.
        assertEquals(Color.BLACK, bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 4 - 2));
        assertEquals(Color.WHITE, bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 4 + 48));
    }

    /**
     * A null action builds the service with no intent at all. The looper is idled so posted work,
     * such as adding the overlay, finishes before the test reads windows.
     */
    private ServiceController<MainService> start(String action) {
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class,
                action == null ? null : new Intent(app, MainService.class).setAction(action));
        controller.create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static View touch(View overlay, int action, float x, float y, long at) {
        // Down time and event time are both set to the given time, so gesture timing comes only
        // from the times each test passes.
        overlay.dispatchTouchEvent(MotionEvent.obtain(at, at, action, x, y, 0));
        return overlay;
    }

    @Test
    public void mainStartBlacksOutInTheForeground() {
        MainService service = start("main").get();
        List<View> views = overlays(app);
        assertEquals(1, views.size());
        Bitmap bmp = bitmap(views.get(0));
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, bmp.getWidth());
        assertEquals(app.getResources().getDisplayMetrics().heightPixels, bmp.getHeight());
        assertBlackWithIcon(bmp);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) views.get(0).getLayoutParams();
        assertEquals(PixelFormat.TRANSLUCENT, params.format);
        // A window brightness of 0 dims the screen while it stays on behind the black overlay.
        assertEquals(0f, params.screenBrightness, 0f);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.notification_title),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.content_text),
                notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void touchOpensOneHoleThatFollowsTheFinger() {
        start("main");
        View overlay = overlays(app).get(0);
        long now = SystemClock.uptimeMillis();
        Bitmap bmp = bitmap(touch(overlay, MotionEvent.ACTION_DOWN, 50, 300, now));
        // The hole radius is a third of the bitmap width. For a 480 px wide bitmap it is 160, so
        // the probes at rows 142 and 138 fall 2 px inside and 2 px outside the top edge of the
        // circle.
        int radius = bmp.getWidth() / 3;
        assertEquals(Color.TRANSPARENT, bmp.getPixel(50, 300));
        assertEquals(Color.TRANSPARENT, bmp.getPixel(50, 300 - radius + 2));
        assertEquals(Color.BLACK, bmp.getPixel(50, 300 - radius - 2));

        touch(overlay, MotionEvent.ACTION_MOVE, 250, 100, now);
        assertEquals(Color.TRANSPARENT, bmp.getPixel(250, 100));
        assertEquals(Color.BLACK, bmp.getPixel(50, 300));

        // Moving to the origin must leave that corner black and also close the hole at (250, 100).
        touch(overlay, MotionEvent.ACTION_MOVE, 0, 0, now);
        assertEquals(Color.BLACK, bmp.getPixel(0, 0));
        assertEquals(Color.BLACK, bmp.getPixel(250, 100));
    }

    @Test
    public void liftingBlacksOutAfter100Ms() {
        start("main");
        View overlay = overlays(app).get(0);
        long now = SystemClock.uptimeMillis();
        touch(overlay, MotionEvent.ACTION_DOWN, 50, 300, now);
        Bitmap bmp = bitmap(touch(overlay, MotionEvent.ACTION_UP, 50, 300, now));
        // idleFor advances the looper clock, so the hole must still be open at 99 ms and gone at
        // exactly 100 ms, with the icon drawn back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(Color.TRANSPARENT, bmp.getPixel(50, 300));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Color.BLACK, bmp.getPixel(50, 300));
        assertBlackWithIcon(bmp);
    }

    @Test
    public void doubleTapRemovesTheOverlay() {
        start("main");
        View overlay = overlays(app).get(0);
        long now = SystemClock.uptimeMillis();
        touch(overlay, MotionEvent.ACTION_DOWN, 50, 300, now);
        touch(overlay, MotionEvent.ACTION_UP, 50, 300, now + 10);
        // The second press comes 100 ms after the first and 90 ms after the lift. It drifts 5 px
        // before lifting, so a small slide still counts as a tap.
        touch(overlay, MotionEvent.ACTION_DOWN, 50, 300, now + 100);
        shadowOf(Looper.getMainLooper()).idle();
        touch(overlay, MotionEvent.ACTION_MOVE, 55, 300, now + 105);
        touch(overlay, MotionEvent.ACTION_UP, 55, 300, now + 110);
        assertTrue(overlays(app).isEmpty());
        // Idling a full second shows that no delayed work puts an overlay back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(overlays(app).isEmpty());
        // The detached view keeps its last frame, with the hole still transparent, so removal does
        // not repaint it black.
        assertEquals(Color.TRANSPARENT, bitmap(overlay).getPixel(50, 300));
    }

    @Test
    public void notificationTapAddsANewOverlay() throws Exception {
        ServiceController<MainService> controller = start("main");
        View first = overlays(app).get(0);
        // Sending the notification's content intent queues a service start with the action "main".
        shadowOf(controller.get()).getLastForegroundNotification().contentIntent.send();
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("main", sent.getAction());

        // The same controller receives the intent with start id 2, and a second, distinct overlay
        // must appear while the first stays.
        controller.withIntent(sent).startCommand(0, 2);
        assertEquals(2, overlays(app).size());
        assertNotSame(first, overlays(app).get(1));
    }

    @Test
    public void otherStartsOnlyPostTheNotification() {
        // Both starts post the foreground notification, and neither a missing intent nor an
        // unknown action may add an overlay.
        assertNotNull(shadowOf(start(null).get()).getLastForegroundNotification());
        assertNotNull(shadowOf(start("other").get()).getLastForegroundNotification());
        assertTrue(overlays(app).isEmpty());
    }
}
