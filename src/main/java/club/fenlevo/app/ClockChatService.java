/*
 * Runs a foreground service that draws two overlay windows: a round, draggable bubble and a Remove
 * bar that stays hidden until a drag. onStartCommand always posts the foreground notification
 * first. It then checks the saved enabled flag and the overlay permission, and adds the views only
 * when both pass, once per service instance. The bubble's touch listener moves the bubble's own
 * layout params, shows the bar during a drag and opens MainActivity on a tap. A drop over the bar
 * clears the flag and stops the service, and onDestroy removes both windows it added.
 */
package club.fenlevo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

// Keeps the Clock Chat head, a bubble over other apps, while Clock Chat is on. A tap brings the
// app back; dropping the bubble on Remove turns Clock Chat off.
public class ClockChatService extends Service {
    /**
     * Channel id given both to the channel and to the API 26+ builder, so the notification is
     * posted in that channel.
     */
    private static final String CHANNEL = "clock_chat";

    /**
     * Set only by showBubble; onDestroy treats null here as meaning no overlay views were ever
     * added.
     */
    private WindowManager windowManager;
    /**
     * Non-null once the overlays are up; onStartCommand checks it so a repeated start does not add
     * a second bubble.
     */
    private TextView bubble;
    private TextView removeTarget;

    /**
     * Started-only service; returning null refuses every bind.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground comes first: a service started with startForegroundService must call
        // it, even when it stops right after.
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the notification opens MainActivity; the intent is never altered later, so an
        // immutable PendingIntent is enough and newer Android requires the mutability flag.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        // Notification channels exist only from API 26, and older builders take no channel id;
        // creating an existing channel again does not duplicate it, so this runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Clock Chat Head", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // Id 1 is reused on every start, so repeated starts replace one notification rather than
        // stacking new ones.
        startForeground(1, builder.setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle("Clock Chat Head is on")
                .setContentText("Tap to open Clock Pro.")
                .setContentIntent(tap)
                .build());
        // The flag defaults to true, so a missing key counts as on; without overlay permission the
        // service cannot add its windows, so it stops too.
        if (!getSharedPreferences("clock_chat", MODE_PRIVATE).getBoolean("enabled", true) ||
                !Settings.canDrawOverlays(this)) {
            stopSelf();
            // NOT_STICKY keeps the system from recreating a service that just chose to stop.
            return START_NOT_STICKY;
        }
        if (bubble == null) showBubble();
        // STICKY lets the system recreate the service after it is killed; onStartCommand then runs
        // again, possibly with a null intent, which this method never reads.
        return START_STICKY;
    }

    /**
     * Shared by both overlays: FLAG_NOT_FOCUSABLE leaves key input and the keyboard with the app
     * underneath, and TRANSLUCENT lets the oval's corners show through.
     */
    private WindowManager.LayoutParams overlayParams(int width, int height) {
        // From API 26 TYPE_APPLICATION_OVERLAY is the overlay type apps may use; TYPE_PHONE serves
        // older releases.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        return new WindowManager.LayoutParams(width, height, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    }

    /**
     * Converts dp to pixels by screen density, rounded; e.g. 60 dp at density 2.75 gives 165 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void showBubble() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // The Remove target is a bar across the bottom of the screen, shown only while dragging.
        removeTarget = new TextView(this);
        removeTarget.setText("Remove");
        removeTarget.setTextColor(0xFFFFFFFF);
        removeTarget.setTextSize(18);
        removeTarget.setGravity(Gravity.CENTER);
        removeTarget.setBackgroundColor(0xCCDC3545);
        removeTarget.setVisibility(View.GONE);
        // 96 dp tall; ACTION_UP tests the drop against the same dp(96), so the two heights must
        // change together.
        WindowManager.LayoutParams removeParams = overlayParams(WindowManager.LayoutParams.MATCH_PARENT, dp(96));
        removeParams.gravity = Gravity.BOTTOM;
        // Added before the bubble, so the bubble's window is stacked above the bar when dragged
        // over it.
        windowManager.addView(removeTarget, removeParams);

        bubble = new TextView(this);
        bubble.setText("💬");
        bubble.setTextSize(26);
        bubble.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFF0D6EFD);
        bubble.setBackground(circle);
        WindowManager.LayoutParams params = overlayParams(dp(60), dp(60));
        params.gravity = Gravity.TOP | Gravity.START;
        // Starts at the left edge, 160 dp from the top; the listener keeps this same params object
        // and edits its x and y in place.
        params.y = dp(160);
        // Touch slop is how far a finger may move before it counts as a drag, so slight jitter
        // during a tap still opens the app.
        int slop = ViewConfiguration.get(this).getScaledTouchSlop();
        bubble.setOnTouchListener(new View.OnTouchListener() {
            // Raw screen position at ACTION_DOWN and the window position at that moment; each move
            // is applied as an offset from both, so the bubble follows the finger without drift.
            private float downX, downY;
            private int startX, startY;
            private boolean dragging;

            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw coordinates are needed because the view itself moves during the
                        // drag, so view-relative coordinates would shift under the finger.
                        downX = e.getRawX(); downY = e.getRawY();
                        startX = params.x; startY = params.y;
                        dragging = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                        // Example with slop 24 px: a move of dx 10, dy 20 is about 22.4 px and
                        // stays a tap; dx 20, dy 20 is about 28.3 px and starts the drag, which
                        // stays on until the next DOWN.
                        if (!dragging && Math.hypot(dx, dy) > slop) {
                            dragging = true;
                            removeTarget.setVisibility(View.VISIBLE);
                        }
                        if (dragging) {
                            // Offsets add to the start position: starting at x 0, a finger moved
                            // 150 px right puts the window at x 150.
                            params.x = startX + Math.round(dx);
                            params.y = startY + Math.round(dy);
                            windowManager.updateViewLayout(bubble, params);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // A release that never crossed slop is a tap; NEW_TASK is required to
                        // start an activity from a service, and REORDER_TO_FRONT brings an
                        // existing MainActivity forward instead of stacking another.
                        if (!dragging) {
                            startActivity(new Intent(ClockChatService.this, MainActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                            return true;
                        }
                        removeTarget.setVisibility(View.GONE);
                        // Only a release inside the bottom dp(96) pixels removes the bubble; e.g.
                        // a 2400 px screen at density 2.75 gives 2400 − 264, so raw Y must be at
                        // least 2136. Clearing the flag first keeps later starts from showing the
                        // bubble again.
                        if (e.getRawY() >= getResources().getDisplayMetrics().heightPixels - dp(96)) {
                            getSharedPreferences("clock_chat", MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
                            stopSelf();
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
        windowManager.addView(bubble, params);
    }

    @Override public void onDestroy() {
        // windowManager is null when the service stopped before showBubble, such as with the flag
        // off or no overlay permission, so removeView is never called for views that were never
        // added.
        if (windowManager != null) {
            windowManager.removeView(bubble);
            windowManager.removeView(removeTarget);
            windowManager = null;
            bubble = null;
        }
        super.onDestroy();
    }
}
