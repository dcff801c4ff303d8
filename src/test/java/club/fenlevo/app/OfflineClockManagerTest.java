/*
 * Robolectric tests for the offline clock flow, each run against a fresh PortalStub HTTP server
 * whose address reaches the app through the system property fenlevo.portal. The first test drives
 * MainActivity's dialog while offline, then reports the network back through the
 * ConnectivityManager callbacks and polls the main looper until the pending count drops to zero.
 * The second test uses OfflineClockManager directly and counts its change notifications with a
 * Semaphore. PortalStub.CLOCKS is static and shared, so each test reads its own submissions only
 * because @Before clears it.
 */
package club.fenlevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import portal.PortalStub;

import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OfflineClockManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer portal;

    @Before public void startPortal() throws Exception {
        // Port 0 lets the system pick a free port, and the real one is read back from the server's
        // address.
        portal = PortalStub.start(0);
        PortalStub.CLOCKS.clear();
        System.setProperty("fenlevo.portal", "http://127.0.0.1:" + portal.getAddress().getPort());
    }

    @After public void stopPortal() {
        portal.stop(0);
        // Without this, the property would keep pointing at the server that was just stopped.
        System.clearProperty("fenlevo.portal");
    }

    /**
     * Only latitude and time vary between fixes, so a test can tell which fix was sent from the
     * latitude alone; accuracy 12f is expected back as the form value "12".
     */
    private static Location fix(String provider, double lat, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(4.5);
        l.setAccuracy(12f);
        l.setTime(time);
        return l;
    }

    /**
     * Expects the latest dialog's custom view to be a FrameLayout whose first child is the code
     * field; idling the main looper afterwards lets the toast and the count text update before the
     * caller asserts.
     */
    private static void saveClock(MainActivity activity, String code) {
        activity.findViewById(R.id.offlineClockButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((FrameLayout) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A clock saved offline is submitted with its newest location when internet returns.
    @Test public void offlineClockIsSubmittedWhenInternetReturns() throws Exception {
        // Starting offline keeps the saved clock pending instead of sending it at once.
        Start.setInternet(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The two fixes differ in time (1000 against 2000); the expected latitude 52.25 below
        // shows that the later network fix must win over the earlier GPS fix.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 51.0, 1000));
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 52.25, 2000));
        // The stub records the request's Cookie header, and the assertion on "cookie" checks that
        // this session cookie was sent.
        CookieManager.getInstance().setCookie("https://portal.example", "PHPSESSID=s1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TextView count = activity.findViewById(R.id.offlinePendingText);

        saveClock(activity, "");
        assertEquals("Enter the Secret Code.", ShadowToast.getTextOfLatestToast());
        assertEquals("Pending offline clocks: 0", count.getText().toString());
        // The spaces around the code are dropped before submission, since the portal must receive
        // "4711".
        saveClock(activity, " 4711 ");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Offline clock saved at "));
        assertEquals("Pending offline clocks: 1", count.getText().toString());

        Start.setInternet(app, true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // setInternet only changes the reported capabilities, so the test calls onAvailable on
        // every registered callback itself to signal that the network is back.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onAvailable(cm.getActiveNetwork());
        // The submission finishes asynchronously: the loop allows up to 500 × 10 ms, about 5
        // seconds, and idles the main looper each round so the result can update the count text.
        for (int i = 0; i < 500 && !count.getText().toString().endsWith(": 0"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Pending offline clocks: 0", count.getText().toString());
        Map<String, String> clock = PortalStub.CLOCKS.get(0);
        assertEquals("4711", clock.get("secret_code"));
        assertEquals("52.25", clock.get("latitude"));
        assertEquals("12", clock.get("accuracy"));
        assertEquals("PHPSESSID=s1", clock.get("cookie"));
        // clocked_at must be a millisecond timestamp within 10 seconds of now, so it is the moment
        // of saving and not the fix time of 1000 or 2000.
        long clockedAt = Long.parseLong(clock.get("clocked_at"));
        assertTrue(System.currentTimeMillis() - clockedAt < 10_000);
    }

    // A refused clock stays for the next try, also for the app started again.
    @Test public void refusedClocksStayPending() throws Exception {
        Start.setInternet(app, true);
        Semaphore changes = new Semaphore(0);
        // Every change the manager reports releases one permit, which the tryAcquire below counts.
        OfflineClockManager manager = new OfflineClockManager(app, changes::release);
        assertTrue(manager.save("", null).message.endsWith("No location was found."));
        // The empty code is refused by the stub with 400 and stays pending, while "88" is accepted
        // with 200 and leaves, which is why one clock remains.
        manager.save("88", null);
        // Two saves and one accepted clock.
        assertTrue(changes.tryAcquire(3, 10, TimeUnit.SECONDS));
        assertEquals(1, manager.pendingCount());
        assertEquals("88", PortalStub.CLOCKS.get(0).get("secret_code"));
        // A second manager on the same application sees the same single pending clock, so pending
        // clocks outlive the instance that saved them.
        assertEquals(1, new OfflineClockManager(app, () -> {}).pendingCount());
    }
}
