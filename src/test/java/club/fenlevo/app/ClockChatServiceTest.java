/*
 * Drives MainActivity and ClockChatService under Robolectric to check the chat-head flow: the
 * one-time prompt, the page bridge that starts the service, a tap and a drag to Remove on the
 * bubble, the wipe at account pages, and a start while the setting is off. Touches are dispatched
 * straight to the overlay views found through the shadow window manager. The enabled flag is read
 * from the same preferences the service uses.
 */
package club.fenlevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClockChatServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same file name and private mode the service reads, so edits made here are what
     * onStartCommand sees.
     */
    private final SharedPreferences chat = app.getSharedPreferences("clock_chat", 0);

    /**
     * Each test starts with internet reported as available through Start.setInternet.
     */
    @Before public void online() { Start.setInternet(app, true); }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    private ClockChatService run(Intent started) {
        // create then startCommand runs onCreate and onStartCommand as a real start would, with
        // flags 0 and start id 1.
        return Robolectric.buildService(ClockChatService.class, started).create().startCommand(0, 1).get();
    }

    /**
     * Keeps only TextView overlays in the order they were added, so index 0 is the Remove bar and
     * index 1 the bubble.
     */
    private List<TextView> overlays() {
        List<TextView> views = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (v instanceof TextView) views.add((TextView) v);
        }
        return views;
    }

    private static void touch(View view, int action, float x, float y) {
        // The event has no offset applied, so its raw coordinates equal x and y, which is what the
        // service reads.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    // Asked once; the switch starts the bubble; a tap opens the app; Remove turns it off.
    @Test public void chatHeadFollowsSwitchTapAndRemove() throws Exception {
        launch();
        assertTrue(MainActivityTest.dialogTitles().contains("Enable Clock Chat Head"));
        launch();
        // Counts matching titles among all dialogs still showing, proving the second launch added
        // no new prompt.
        assertEquals(1, MainActivityTest.dialogTitles().stream().filter("Enable Clock Chat Head"::equals).count());

        ShadowSettings.setCanDrawOverlays(true);
        WebView web = launch().findViewById(R.id.webView);
        // Clears service starts from the launches so that getNextStartedService returns the one
        // caused by setEnabled.
        shadowOf(app).clearStartedServices();
        web.loadUrl("https://portal.example/dashboard.php");
        // Calls the page bridge by reflection, as the page's script would; the page is then
        // expected to be told paint(true).
        MainActivityTest.call(shadowOf(web).getJavascriptInterface("ClockChatAndroid"), "setEnabled", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("paint(true)"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ClockChatService.class.getName(), started.getComponent().getClassName());

        ClockChatService service = run(started);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        TextView remove = overlays().get(0), bubble = overlays().get(1);
        assertEquals("💬", bubble.getText().toString());
        // A 1 px move stays within touch slop, so this press counts as a tap.
        touch(bubble, MotionEvent.ACTION_DOWN, 40, 300);
        touch(bubble, MotionEvent.ACTION_UP, 41, 301);
        assertEquals(MainActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // 5 px above the bottom of the screen, well inside the 96 dp Remove zone.
        int bottom = service.getResources().getDisplayMetrics().heightPixels - 5;
        touch(bubble, MotionEvent.ACTION_DOWN, 40, 300);
        // Moving from y 300 to the bottom crosses slop, which starts the drag and shows the bar.
        touch(bubble, MotionEvent.ACTION_MOVE, 60, bottom);
        assertEquals(View.VISIBLE, remove.getVisibility());
        touch(bubble, MotionEvent.ACTION_UP, 60, bottom);
        assertFalse(chat.getBoolean("enabled", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A drop that stops the service must not also open the app.
        assertNull(shadowOf(service).getNextStartedActivity());
    }

    // Login and logout pages wipe the chat data, keep the choice and stop the service.
    @Test public void accountBoundaryWipesChatDataButKeepsChoice() {
        ShadowSettings.setCanDrawOverlays(true);
        chat.edit().putBoolean("enabled", true).putString("messages", "old account").commit();
        WebView web = launch().findViewById(R.id.webView);
        // Only onPageStarted is called, so the wipe and the stop must happen as soon as a logout
        // page begins loading.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://portal.example/index.php?action=logout", null);
        assertNull(chat.getString("messages", null));
        assertTrue(chat.getBoolean("enabled", false));
        assertEquals(ClockChatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void serviceStartedWhileOffStopsItself() {
        ShadowSettings.setCanDrawOverlays(true);
        chat.edit().putBoolean("enabled", false).commit();
        ClockChatService service = run(new Intent(app, ClockChatService.class));
        // The notification is posted even though the service stops at once, as a foreground start
        // requires.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(overlays().isEmpty());
    }
}
