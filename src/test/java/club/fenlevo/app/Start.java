/*
 * Runs the app once from JVM system properties and logs each visible step. Network, overlay and
 * location are arranged before the activity is built. The steps then run in a fixed order: page
 * finish, clock, page load, recreate, chat switch and bubble gesture. After each step, show()
 * idles the main looper, prints the visible views, toast, dialog and overlays, and delivers any
 * service start or stop the app requested. Delivery goes to a single ClockChatService controller
 * kept in chatHead. setInternet is also used by OfflineClockManagerTest.
 */
package club.fenlevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the app in Robolectric, its host here, and prints what the screen shows:
 * mvn -q test -Dtest=Start [-Dlink=URI] [-Donline=false] [-Dlocation=LAT,LNG] [-Doverlay=true]
 * [-Dclock=SECRET] [-Dpage=URL] [-Drestart=true] [-Dchat=on|off] [-Dbubble=tap|remove] [-Dfenlevo.portal=http://127.0.0.1:PORT]
 * Robolectric's WebView loads nothing: the launcher plays the page engine and reports each loaded
 * page as finished. It also runs the services that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ClockChatService> chatHead;

    /**
     * Always installs fresh capabilities on the active network, so "off" still reports a network,
     * just one without the INTERNET capability.
     */
    static void setInternet(Context context, boolean on) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void start() throws Exception {
        // Online is the default: only the exact value "false" turns it off, whereas overlay uses
        // Boolean.getBoolean and stays off unless the property is "true".
        boolean online = !"false".equals(System.getProperty("online"));
        setInternet(app, online);
        ShadowSettings.setCanDrawOverlays(Boolean.getBoolean("overlay"));
        String location = System.getProperty("location");
        if (location != null) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // The property is "LAT,LNG", for example "52.1,4.5" gives latitude 52.1 and longitude
            // 4.5; a value without a comma throws here.
            fix.setLatitude(Double.parseDouble(location.split(",")[0]));
            fix.setLongitude(Double.parseDouble(location.split(",")[1]));
            fix.setAccuracy(8f);
            fix.setTime(System.currentTimeMillis());
            shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        }
        String link = System.getProperty("link");
        // A link becomes a VIEW intent carrying that URI, as when another app opens it; without
        // one the app starts as from the launcher.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        WebView web = activity.findViewById(R.id.webView);
        show("started", activity);
        // The page lifecycle is played only when online and the app actually asked the WebView for
        // a URL.
        if (online && web.getUrl() != null) finishPage(activity, web);

        String secret = System.getProperty("clock");
        if (secret != null) {
            activity.findViewById(R.id.offlineClockButton).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ((FrameLayout) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(secret);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            show("offline clock saved", activity);
            // When started offline, the clock can only be sent once the network comes back, so
            // internet is switched on and every registered callback is told.
            if (!online) {
                setInternet(app, true);
                for (ConnectivityManager.NetworkCallback callback : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
                    callback.onAvailable(app.getSystemService(ConnectivityManager.class).getActiveNetwork());
                }
            }
            // There is no completion check here: the loop simply waits a fixed 100 × 50 ms, about
            // 5 seconds, idling the looper so a submission can finish before printing.
            for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
            show("after internet returned", activity);
        }
        String page = System.getProperty("page");
        if (page != null) {
            web.loadUrl(page);
            // loadUrl alone only records the URL here, so finishPage has to follow for the page's
            // callbacks to run.
            finishPage(activity, web);
        }
        if (Boolean.getBoolean("restart")) {
            // recreate destroys and rebuilds the activity, so the WebView is looked up again
            // instead of reusing the old activity's view.
            activity = controller.recreate().get();
            web = activity.findViewById(R.id.webView);
            show("restarted (as on a rotation)", activity);
        }
        String chat = System.getProperty("chat");
        if (chat != null) {
            // The bridge object is looked up by the JavaScript name "ClockChatAndroid" and called
            // by reflection; only the value "on" enables, any other value disables.
            Object bridge = shadowOf(web).getJavascriptInterface("ClockChatAndroid");
            bridge.getClass().getMethod("setEnabled", boolean.class).invoke(bridge, "on".equals(chat));
            shadowOf(Looper.getMainLooper()).idle();
            show("Clock Chat switched " + chat, activity);
        }
        // A finger on the chat head: a tap, or a drag to the bottom of the screen.
        String bubble = System.getProperty("bubble");
        // Does nothing unless show() has already started a ClockChatService.
        if (bubble != null && chatHead != null) {
            List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
            // The overlay added last is taken as the chat head.
            View head = overlays.get(overlays.size() - 1);
            // "remove" ends the move 5 pixels above the bottom of the display, while "tap" moves
            // from 300 to 300, that is, not at all.
            float y = "remove".equals(bubble) ? app.getResources().getDisplayMetrics().heightPixels - 5 : 300;
            head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 300, 0));
            head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, y, 0));
            head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, y, 0));
            // A tap may start an activity from the service, which is printed by its short class
            // name.
            Intent opened = shadowOf(chatHead.get()).getNextStartedActivity();
            if (opened != null) System.out.println("chat head opened " + opened.getComponent().getShortClassName());
            if (shadowOf(chatHead.get()).isStoppedBySelf()) stopChatHead("stopped itself");
            show("chat head " + bubble, activity);
        }
    }

    /**
     * Dropping the controller makes the next start request build a new service; calling this with
     * no service running does nothing.
     */
    private void stopChatHead(String how) {
        if (chatHead == null) return;
        chatHead.destroy();
        chatHead = null;
        System.out.println("ClockChatService " + how);
    }

    /**
     * The URL is pushed to history first, then the client receives started, commit-visible and
     * finished in that order for the same URL.
     */
    private void finishPage(MainActivity activity, WebView web) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        shadowOf(web).pushEntryToHistory(web.getUrl());
        client.onPageStarted(web, web.getUrl(), null);
        client.onPageCommitVisible(web, web.getUrl());
        client.onPageFinished(web, web.getUrl());
        show("page finished", activity);
    }

    private void show(String step, MainActivity activity) {
        // Idling first lets work posted by the step land before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + step);
        print(activity.getWindow().getDecorView(), activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("dialog: " + shadowOf(dialog).getTitle());
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Android keeps one instance of a service: a second start reaches the same one.
        while (shadowOf(app).getNextStoppedService() != null) stopChatHead("stopped");
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            // The service is created only once; each further start request reaches the same
            // instance through startCommand with flags 0 and start id 1.
            if (chatHead == null) chatHead = Robolectric.buildService(ClockChatService.class).create();
            chatHead.withIntent(service).startCommand(0, 1);
            if (shadowOf(chatHead.get()).isStoppedBySelf()) stopChatHead("stopped itself");
        }
        // Only visible TextView overlays are printed, since their text is what shows over other
        // apps.
        for (View overlay : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (overlay instanceof TextView && overlay.getVisibility() == View.VISIBLE) System.out.println("over other apps: " + ((TextView) overlay).getText());
        }
    }

    /**
     * Walks the view tree depth-first and skips invisible views together with their children. Only
     * ids in the app's own resource package (top byte 0x7f) are named, so framework views stay
     * unlisted. A WebView's children are not visited; its URL is printed instead.
     */
    private void print(View view, MainActivity activity) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() != View.NO_ID && view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
            String line = activity.getResources().getResourceEntryName(view.getId());
            if (view instanceof TextView) line += ": " + ((TextView) view).getText();
            if (view instanceof WebView) line += ": " + ((WebView) view).getUrl();
            System.out.println(line);
        }
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), activity);
        }
    }
}
