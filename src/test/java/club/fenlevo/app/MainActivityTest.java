/*
 * Exercises MainActivity under Robolectric as a wrapper around one WebView: home behind a loading
 * cover, the offline view and retry, a 20 s timeout, deep links, outside links, downloads and page
 * files, the file chooser, page permissions, back, state restore and teardown. Robolectric renders
 * nothing, so tests call the activity's WebViewClient and WebChromeClient callbacks by hand in the
 * order a real engine would. The static helpers call and dialogTitles are also used by
 * ClockChatServiceTest.
 */
package club.fenlevo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page every plain launch and every retry is expected to load.
     */
    private static final String HOME = "https://portal.example/login.php";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept for newIntent, saveInstanceState and destroy in later steps of a test.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    /**
     * Each test starts with internet reported as available; some tests switch it off part way.
     */
    @Before public void online() { Start.setInternet(app, true); }

    private MainActivity launch(String link) {
        // A null link gives a plain launcher start; otherwise a VIEW intent carries the deep link.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webView);
        return activity;
    }

    /**
     * Only VISIBLE counts as shown, so GONE and INVISIBLE both read as hidden.
     */
    private boolean shown(int id) { return activity.findViewById(id).getVisibility() == View.VISIBLE; }
    private WebViewClient client() { return shadowOf(web).getWebViewClient(); }
    private WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }

    /**
     * Picks the first public method that matches by name and argument count, then invokes it; this
     * lets tests drive bridge objects whose classes they never import.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(target, args);
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Keeps only dialogs still showing, so dismissed ones drop out; each one is cast to
     * android.app.AlertDialog to read its title.
     */
    static List<String> dialogTitles() {
        List<String> titles = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) titles.add(String.valueOf(shadowOf((android.app.AlertDialog) d).getTitle()));
        }
        return titles;
    }

    /**
     * Request stub in which only the URL and the main-frame flag vary, as the activity's error
     * handling depends on them.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    // Home loads behind the cover, first content reveals it; no internet shows offline.
    @Test public void startLoadsHomeBehindCoverThenReveals() {
        launch(null);
        assertEquals(HOME, web.getUrl());
        assertTrue(shown(R.id.loadingView));
        assertFalse(shown(R.id.offlineView));
        client().onPageStarted(web, HOME, null);
        // onPageCommitVisible, the first visible content, is what lifts the loading cover.
        client().onPageCommitVisible(web, HOME);
        assertFalse(shown(R.id.loadingView));
        assertTrue(shown(R.id.webView));

        // With internet off, a fresh launch goes straight to the offline view and leaves the
        // WebView hidden.
        Start.setInternet(app, false);
        launch(null);
        assertTrue(shown(R.id.offlineView));
        assertFalse(shown(R.id.webView));
    }

    // Each failure shows the offline view; RETRY loads home again.
    @Test public void failuresShowOfflineAndRetryLoadsHome() {
        launch(null);
        client().onPageStarted(web, HOME, null);
        // Errors on subresources, here a failed image and a 404 script, must not show the offline
        // view; only the main-frame 500 below does.
        client().onReceivedError(web, request(HOME + "/logo.png", false), null);
        client().onReceivedHttpError(web, request(HOME + "/app.js", false), new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Map.of(), null));
        assertFalse(shown(R.id.offlineView));
        client().onReceivedHttpError(web, request(HOME, true), new WebResourceResponse("text/html", "UTF-8", 500, "Error", Map.of(), null));
        assertTrue(shown(R.id.offlineView));
        // A main frame that failed is not revealed by a later finish.
        client().onPageFinished(web, HOME);
        assertTrue(shown(R.id.offlineView));

        // Loading a blank page first proves RETRY loads home rather than reloading the current
        // URL.
        web.loadUrl("about:blank");
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(HOME, web.getUrl());
        assertFalse(shown(R.id.offlineView));

        client().onPageStarted(web, HOME, null);
        // A main-frame network error, here a failed host lookup, also shows the offline view.
        client().onReceivedError(web, request(HOME, true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "no host"; }
        });
        assertTrue(shown(R.id.offlineView));

        activity.findViewById(R.id.retryButton).performClick();
        client().onPageStarted(web, HOME, null);
        // Internet is lost between start and finish, so the finish must show offline instead of
        // revealing the page.
        Start.setInternet(app, false);
        client().onPageFinished(web, HOME);
        assertTrue(shown(R.id.offlineView));
    }

    @Test public void twentySecondsWithoutAPageShowOffline() {
        launch(null);
        client().onPageStarted(web, HOME, null);
        // The main looper is advanced by hand: 19 s shows nothing, and the 20th second brings up
        // offline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(shown(R.id.offlineView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(R.id.offlineView));

        // Once a page is revealed the timeout no longer applies.
        activity.findViewById(R.id.retryButton).performClick();
        client().onPageStarted(web, HOME, null);
        client().onPageFinished(web, HOME);
        // A later navigation after a reveal starts no new timer, so 30 s on offline is still
        // hidden.
        client().onPageStarted(web, "https://portal.example/next.php", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(shown(R.id.offlineView));
    }

    @Test public void retryWithLocationOffAsksToTurnItOn() {
        LocationManager lm = app.getSystemService(LocationManager.class);
        // With location off, launch is expected to show the Turn On Location dialog.
        shadowOf(lm).setLocationEnabled(false);
        launch(null);
        assertTrue(dialogTitles().contains("Turn On Location"));
        // Dismissing and idling clears that dialog, so the check after RETRY proves it is asked
        // again.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        web.loadUrl("about:blank");
        activity.findViewById(R.id.retryButton).performClick();
        // With location still off, RETRY leaves the blank page in place instead of loading home.
        assertEquals("about:blank", web.getUrl());
        assertTrue(dialogTitles().contains("Turn On Location"));
    }

    // Deep links at launch and while running; the manifest routes them here.
    @Test public void deepLinksOpenTheMappedPage() {
        // The custom scheme maps its path onto the portal and keeps the repeated race parameters,
        // while a url parameter naming another host is dropped.
        launch("clockprov2://open/race/results?race=5&race=6&url=https://evil.example/x");
        assertEquals("https://portal.example/race/results?race=5&race=6", web.getUrl());

        // A portal link on the m. subdomain is loaded unchanged while the activity is running.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.portal.example/dashboard.php?a=1")));
        assertEquals("https://m.portal.example/dashboard.php?a=1", web.getUrl());
        // A url parameter is decoded and used when it points at the portal.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("clockprov2://open?url=https%3A%2F%2Fportal.example%2Fpigeons.php")));
        assertEquals("https://portal.example/pigeons.php", web.getUrl());
        // A bare scheme with no host or path opens the results library.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("clockprov2://")));
        assertEquals("https://portal.example/results_library", web.getUrl());
        // A foreign link neither replaces the page on a new intent nor stops the home load at launch.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://notportal.example/")));
        assertEquals("https://portal.example/results_library", web.getUrl());
        // A host that only ends with the portal's name counts as foreign, so launch falls back to
        // home.
        launch("https://evilportal.example/login.php");
        assertEquals(HOME, web.getUrl());

        // Resolves each link as a browsable VIEW intent through the package manager, which checks
        // the manifest's intent filters, including plain http on the m. subdomain.
        for (String link : new String[]{"clockprov2://open/x", "https://portal.example/a", "http://m.portal.example/b"}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            assertEquals(link, MainActivity.class.getName(),
                    app.getPackageManager().queryIntentActivities(view, 0).get(0).activityInfo.name);
        }
    }

    // Other hosts and schemes go to another app.
    @Test public void outsideLinksGoToAnotherApp() {
        launch(null);
        // Returning false lets the WebView load a portal subdomain link itself.
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://www.portal.example/x", true)));
        // Returning true means handled: tel: goes to another app as an ACTION_VIEW intent with the
        // same data.
        assertTrue(client().shouldOverrideUrlLoading(web, request("tel:123", true)));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("tel:123", sent.getDataString());

        // With activity checking on, an intent that resolves to nothing fails to start, so the
        // outside link cannot open and a toast reports it.
        shadowOf(app).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(web, request("https://other.example/", true)));
        assertEquals("Unable to open link.", ShadowToast.getTextOfLatestToast());
    }

    // HTTP(S) downloads go to DownloadManager with cookie and user agent.
    @Test public void downloadsGoToDownloadManager() {
        launch(null);
        // Sets the session cookie so the download request is expected to carry it.
        android.webkit.CookieManager.getInstance().setCookie("https://portal.example", "PHPSESSID=abc");
        String url = "https://portal.example/report.php?id=4";
        // The filename from the content disposition becomes both the request title and the file
        // name under Download.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "UA/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Cookie", "PHPSESSID=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", "UA/1")));
        assertEquals("report.pdf", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("Download/report.pdf"));
        assertEquals("Download started.", ShadowToast.getTextOfLatestToast());

        // blob: links cannot be fetched by DownloadManager; the page bridge is injected instead.
        shadowOf(web).getDownloadListener().onDownloadStart("blob:https://portal.example/1", "UA/1", null, "text/csv", 3);
        // The request count staying at 1 shows no DownloadManager request was made for the blob.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("FenleVoDownload.begin"));
    }

    /**
     * Saving runs off the main thread, so this polls up to 200 times at 10 ms, about 2 s, idling
     * the main looper until a toast starting with Save appears, then returns the first insert's
     * values.
     */
    private ContentValues savedInto(Uri collection, ByteArrayOutputStream content) throws Exception {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        for (int i = 0; i < 200 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Save"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(collection, resolver.getInsertStatements().get(0).getUri());
        return resolver.getInsertStatements().get(0).getContentValues();
    }

    // Files made in the page are streamed in chunks and saved under Download/FenleVo.
    @Test public void pageFilesAreStreamedAndSaved() throws Exception {
        launch(null);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // Binds the output stream for row id 1, the first row the resolver inserts, so the written
        // bytes can be read back.
        shadowOf(app.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), content);
        Object bridge = shadowOf(web).getJavascriptInterface("FenleVoDownload");
        // The id d1 ties begin, the chunks and finish together; the colon and slash in the name
        // are expected to become underscores.
        call(bridge, "begin", "d1", "race:5/results.csv", "text/csv");
        call(bridge, "chunk", "d1", Base64.getEncoder().encodeToString("a,b\n".getBytes()));
        call(bridge, "chunk", "d1", Base64.getEncoder().encodeToString("1,2\n".getBytes()));
        // finish is sent twice; the single insert checked below shows the repeat is ignored.
        call(bridge, "finish", "d1");
        call(bridge, "finish", "d1");
        ContentValues values = savedInto(MediaStore.Downloads.EXTERNAL_CONTENT_URI, content);
        assertEquals("a,b\n1,2\n", content.toString());
        assertEquals("race_5_results.csv", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download/FenleVo", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("Saved to Downloads • FenleVo", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }

    @Test public void dataUrlImageIsSavedToPictures() throws Exception {
        launch(null);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), content);
        // An empty name makes the activity pick a timestamped one, and the newline inside the
        // base64 is expected to be stripped before decoding.
        call(shadowOf(web).getJavascriptInterface("FenleVoDownload"), "saveBase64", "", null, "data:image/png;base64,iVBO\nRw0K");
        ContentValues values = savedInto(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);
        assertArrayEquals(Base64.getDecoder().decode("iVBORw0K"), content.toByteArray());
        // The data URL's image/png type is expected to choose both the .png extension and the
        // Pictures collection.
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("FenleVo_\\d{8}_\\d{6}\\.png"));
        assertEquals("Pictures/FenleVo", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("Saved to Gallery • FenleVo", ShadowToast.getTextOfLatestToast());
    }

    // The chooser's files, or none on cancel, go back to the page.
    @Test public void fileInputGetsChosenFilesOrNone() {
        launch(null);
        List<Object> answers = new ArrayList<>();
        // Records every value passed back, so the test can check both the chosen URIs and the null
        // after a cancel.
        ValueCallback<Uri[]> callback = answers::add;
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return picker; }
        };
        // Robolectric has no WebView engine; this stands in for its parsing of the chooser's result.
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK ? new Uri[]{((Intent) args[1]).getData()} : null);
        // The provider proxy answers every call with the statics proxy, which turns RESULT_OK into
        // the intent's data URI and anything else into null; the field is reset at the end so
        // other tests see no stub.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
        // Returning true tells the WebView the activity took ownership of the callback.
        assertTrue(chrome().onShowFileChooser(web, callback, params));
        assertEquals(picker, shadowOf(activity).getNextStartedActivityForResult().intent);
        Uri chosen = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        assertArrayEquals(new Uri[]{chosen}, (Uri[]) answers.get(0));

        // A cancelled chooser must still answer the callback, with null, so the page's file input
        // gets a reply.
        chrome().onShowFileChooser(web, callback, params);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
    }

    // Camera and location requests are granted when held and asked for otherwise.
    @Test public void pagePermissionsAreGrantedOrAskedFor() {
        launch(null);
        List<String> outcome = new ArrayList<>();
        PermissionRequest camera = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://portal.example"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { outcome.add("granted " + resources.length); }
            public void deny() { outcome.add("denied"); }
        };
        chrome().onPermissionRequest(camera);
        shadowOf(Looper.getMainLooper()).idle();
        // With CAMERA not held, only CAMERA is asked for, under request code 2002, even though the
        // page also asked for audio.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // -1 is PERMISSION_DENIED, so the pending page request is denied.
        activity.onRequestPermissionsResult(2002, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Once CAMERA is held, both requested resources are granted straight away without asking.
        chrome().onPermissionRequest(camera);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("denied", "granted 2"), outcome);

        // Location prompts use request code 2003; a refusal answers the page with false and shows
        // the Location Permission Required dialog.
        chrome().onGeolocationPermissionsShowPrompt("https://portal.example", (o, allow, retain) -> outcome.add("geo " + allow));
        assertEquals(2003, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2003, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        assertEquals("geo false", outcome.get(2));
        assertTrue(dialogTitles().contains("Location Permission Required"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome().onGeolocationPermissionsShowPrompt("https://portal.example", (o, allow, retain) -> outcome.add("geo " + allow));
        assertEquals("geo true", outcome.get(3));

        // Even with permission held, location turned off answers false and asks to turn location
        // on.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        chrome().onGeolocationPermissionsShowPrompt("https://portal.example", (o, allow, retain) -> outcome.add("geo " + allow));
        assertEquals("geo false", outcome.get(4));
        assertTrue(dialogTitles().contains("Turn On Location"));
    }

    // Back walks the page history, the page survives a restart, onDestroy stops all.
    @Test public void backRestartAndDestroy() {
        launch(null);
        // With history present, back goes back in the WebView and the activity stays open.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).pushEntryToHistory("https://portal.example/pigeons.php");
        Bundle saved = new Bundle();
        // State saved from this activity is restored into a new one, whose current history entry
        // must match.
        controller.saveInstanceState(saved);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup(saved).get();
        WebView restoredWeb = restored.findViewById(R.id.webView);
        assertEquals("https://portal.example/pigeons.php", restoredWeb.copyBackForwardList().getCurrentItem().getUrl());

        // With no history left, back finishes the activity.
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        // Counted before destroy; one fewer afterwards shows onDestroy unregisters a network
        // callback, alongside destroying the WebView.
        int callbacks = shadowOf(cm).getNetworkCallbacks().size();
        controller.destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals(callbacks - 1, shadowOf(cm).getNetworkCallbacks().size());
    }
}
