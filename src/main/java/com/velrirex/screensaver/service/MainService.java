/*
 * Keeps a full-screen black overlay window above other apps from a started service, draws an icon
 * on it, and lets the user see through a circle that follows the finger. A start intent with
 * action "main" builds the ImageView and its display-sized bitmap, adds the view to the window
 * manager and registers the touch handler. Every start posts the foreground notification, and
 * tapping it sends that same "main" intent. Touches redraw the shared darkBmp with a clear circle,
 * lifting the finger schedules resetRunnable to repaint it black, and a double tap removes the
 * window.
 */
package com.velrirex.screensaver.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextPaint;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velrirex.screensaver.R;

public class MainService extends Service {
    private Handler handler;
    private WindowManager windowManager;
    private ImageView overlay;
    private Bitmap darkBmp;
    private GestureDetector gestureDetector;
    /**
     * Runs on the handler's thread 100 ms after a finger lifts. The attached check skips the
     * repaint once a double tap has removed the view, because updateViewLayout needs a view that
     * is still attached.
     */
    private Runnable resetRunnable = new Runnable() {
        public void run() {
            if (overlay.isAttachedToWindow()) {
                paintBlank();
                overlay.setImageBitmap(darkBmp);
                windowManager.updateViewLayout(overlay, getOverlayParams());
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }


    private void addNotification() {
        Intent intent = new Intent(this, MainService.class);
        intent.setAction("main");
        // Tapping the notification delivers an intent with action "main" to onStartCommand, which
        // builds a fresh overlay.
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(getString(R.string.notification_title));
        builder.setContentText(getString(R.string.content_text));
        builder.setSmallIcon(R.drawable.ic_stat_pokemon_notification_icon);
        builder.setOngoing(true);
        builder.setContentIntent(pIntent);
        // A later start calls this again with id 1, which replaces the same notification instead
        // of adding a second one.
        startForeground(1, builder.build());
    }

    public void onCreate() {
        super.onCreate();
        // Created on the main thread, so resetRunnable runs on the same thread as touch events and
        // both touch darkBmp without locking.
        handler = new Handler();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        gestureDetector = new GestureDetector(getApplicationContext(), new GestureListener());
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other start, including a null intent from a sticky restart, only reposts the
        // notification and creates no overlay.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("main")) {
            final Display display = windowManager.getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            overlay = new ImageView(this);
            // The bitmap is sized to the display at start time, e.g. 1080x1920, and FIT_XY
            // stretches it to the window until a touch after a rotation resizes it.
            darkBmp = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            overlay.setImageBitmap(darkBmp);
            overlay.setScaleType(ImageView.ScaleType.FIT_XY);
            paintBlank();
            // paintBlank runs before addView, so the first frame is already black with the icon.
            windowManager.addView(overlay, getOverlayParams());
            overlay.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(final View v, MotionEvent event) {
                    // The detector sees every event first so it can recognise a double tap.
                    gestureDetector.onTouchEvent(event);
                    // Lifting the finger schedules the black-out after 100 ms. Any other action on
                    // the shown view cancels a pending one first, so the hole follows the finger
                    // without flicker.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        handler.postDelayed(resetRunnable, 100);
                    } else if (overlay.getParent() != null) {
                        // Once a double tap has removed the view, its parent is null and touches
                        // must not reach the window manager.
                        handler.removeCallbacks(resetRunnable);
                        // After a rotation the bitmap is made again at the display's new size.
                        display.getSize(size);
                        if (darkBmp.getWidth() != size.x || darkBmp.getHeight() != size.y) {
                            darkBmp = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
                        }
                        // The radius is a third of the current display width, e.g. 360 px on a
                        // 1080-wide screen. addTransparency repaints everything black first, so
                        // only one hole shows at a time.
                        addTransparency(event.getRawX(), event.getRawY(), size.x / 3);
                        overlay.setImageBitmap(darkBmp);
                        windowManager.updateViewLayout(overlay, getOverlayParams());
                    }
                    // Returning true consumes every event, so touches inside the overlay never
                    // reach the apps beneath it.
                    return true;
                }
            });
            addNotification();
        } else {
            addNotification();
        }

        return START_STICKY;
    }

    /**
     * Redraws darkBmp in place; callers then call setImageBitmap and updateViewLayout to show the
     * change.
     */
    private void paintBlank() {
        Canvas temp = new Canvas();
        temp.setBitmap(darkBmp);
        temp.drawColor(Color.BLACK);
        addIcon();
    }


    /**
     * Cuts the word out of darkBmp with a CLEAR paint so the letters become see-through, centred
     * at half the display width with its baseline at y 300.
     */
    private void addText() {
        Canvas temp = new Canvas();
        temp.setBitmap(darkBmp);
        Paint transparentPaint = new TextPaint();
        transparentPaint.setTextSize(60);
        transparentPaint.setTextAlign(Paint.Align.CENTER);
        transparentPaint.setColor(getResources().getColor(android.R.color.transparent));
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        final Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        temp.drawText("HELLO", size.x / 2, 300, transparentPaint);
    }

    private void addIcon() {
        Canvas temp = new Canvas();
        temp.setBitmap(darkBmp);
        Drawable d = getResources().getDrawable(R.drawable.ic_stat_pokemon_notification_icon);
        // Without a drawable the bitmap stays plain black.
        if (d != null) {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            // On a 1080x1920 display with a 48x48 icon, the bounds are left 516, top 480, right
            // 564 and bottom 528. With an odd icon width, the integer halving drops one pixel.
            int yOffset = size.y / 4;
            int width = size.x;
            int iconWidth = d.getIntrinsicWidth();
            int iconHeight = d.getIntrinsicHeight();
            d.setBounds((width / 2) - (iconWidth / 2), yOffset, (width / 2) + (iconWidth / 2), iconHeight + yOffset);
            d.draw(temp);
        }
    }

    private void addTransparency(float cx, float cy, float radius) {
        Canvas temp = new Canvas();
        temp.setBitmap(darkBmp);
        temp.drawColor(Color.BLACK);
        // A touch reported at raw (0,0) leaves the bitmap fully black with no hole.
        if (cx != 0 || cy != 0) {
            Paint transparentPaint = new Paint();
            transparentPaint.setColor(getResources().getColor(android.R.color.transparent));
            // CLEAR sets the covered pixels to alpha 0, and the TRANSLUCENT window format lets
            // those pixels show the screen below.
            transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            temp.drawCircle(cx, cy, radius, transparentPaint);
        }
    }

    private WindowManager.LayoutParams getOverlayParams() {
        // This is called on every add and update, so it reapplies the immersive flags to overlay
        // each time; overlay must already exist.
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Further system UI flags for an immersive, stable full-screen layout
        uiOptions |= 0x1d44;
        overlay.setSystemUiVisibility(uiOptions);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;
        // TYPE_SYSTEM_ERROR puts the window above ordinary app windows, and MATCH_PARENT in both
        // directions fills the screen.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.verticalWeight = 1.0f;
        layoutParams.horizontalWeight = 1.0f;
        layoutParams.verticalMargin = 0.0f;
        layoutParams.horizontalMargin = 0.0f;
        // A brightness of 0 asks for the darkest backlight while this window is shown.
        layoutParams.screenBrightness = 0f;
        // FLAG_NOT_TOUCH_MODAL passes touches outside the window to the windows behind it, and
        // KEEP_SCREEN_ON keeps the display awake.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        return layoutParams;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is what lets GestureDetector go on to report the double
            // tap.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The pending reset is cancelled before removal so that it never runs against the
            // detached view. After this, the overlay only returns through a new "main" start, such
            // as a tap on the notification.
            handler.removeCallbacks(resetRunnable);
            windowManager.removeView(overlay);
            return true;
        }
    }
}
