/*
 * Wraps the site in a single WebView and adds native handling for launch links, offline state,
 * runtime permissions, file saving and a floating chat-head service. onCreate registers three
 * JavaScript bridges and configures the WebView clients. It then sends the launch intent through
 * normalizeFenleVoDeepLink, falling back to the home page. The WebViewClient callbacks flip
 * between the loading, page and offline views using firstPageVisible and mainFrameLoadFailed, with
 * a startup timeout posted on a main-looper handler. After each good page finish, injected scripts
 * report scroll state, add a chat-head switch on the dashboard and stream in-page blob/data files
 * through DownloadBridge into saveGeneratedFile. Permission prompts are parked in fields and
 * finished in onRequestPermissionsResult.
 */
package club.fenlevo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends Activity {
    private static final String HOME_URL = "https://portal.example/login.php";
    /**
     * Counted from the first onPageStarted while no page has been revealed. For example, if
     * onPageStarted fires at 0 ms and onPageCommitVisible at 3000 ms, revealPage cancels the
     * timer. If nothing is revealed by 20000 ms, the offline view is shown.
     */
    private static final long STARTUP_TIMEOUT_MS = 20_000L;
    /**
     * The request codes are distinct so that onActivityResult and onRequestPermissionsResult can
     * tell which flow a result belongs to.
     */
    private static final int FILE_CHOOSER_REQUEST = 2001;
    private static final int WEB_PERMISSION_REQUEST = 2002;
    private static final int GEO_PERMISSION_REQUEST = 2003;
    private static final int OVERLAY_PERMISSION_REQUEST = 2004;
    private static final int STORAGE_PERMISSION_REQUEST = 2005;

    private WebView webView;
    private ProgressBar progressBar;
    private View offlineView;
    private View loadingView;
    /**
     * Only one chooser callback is pending at a time. A new chooser request completes the old one
     * with null first, and onActivityResult clears it after delivering the picked files.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * A page camera/media request that is waiting for the CAMERA runtime permission;
     * onRequestPermissionsResult grants or denies it.
     */
    private PermissionRequest pendingWebPermission;
    /**
     * The geolocation callback and its origin are stored together so the answer can be given to
     * the same origin once the location permission result arrives.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    /**
     * Volatile because ScrollBridge writes it from the WebView's JavaScript thread; onPageStarted
     * resets it to false for each new page.
     */
    private volatile boolean pageCanScrollUp = false;
    private final android.os.Handler startupHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Set only by revealPage and cleared only by loadHome. While it is false, each onPageStarted
     * shows the loading view and re-arms the startup timeout.
     */
    private boolean firstPageVisible = false;
    /**
     * Set by the main-frame error callbacks and reset at each page start or home load. It stops
     * onPageCommitVisible and onPageFinished from revealing a page whose document failed.
     */
    private boolean mainFrameLoadFailed = false;
    /**
     * The runnable checks the flag as well as being removed in revealPage, so a fire that slips
     * past removal after a reveal does nothing.
     */
    private final Runnable startupTimeout = () -> { if (!firstPageVisible) showOffline(); };
    private TextView offlinePendingText;
    private OfflineClockManager offlineClockManager;
    /**
     * onCreate, onResume, the retry button and geolocation prompts can all ask for the location
     * dialog; this flag keeps more than one from stacking.
     */
    private boolean locationDialogShowing = false;


    // Files generated inside the page (blob:/data: URLs) are streamed here in chunks
    // through DownloadBridge and then saved natively.
    private final ConcurrentHashMap<String, ByteArrayOutputStream> generatedDownloadBuffers = new ConcurrentHashMap<>();
    /**
     * Keyed by the same id as the buffers. Index 0 holds the requested file name ("" when null)
     * and index 1 the MIME type (application/octet-stream when null).
     */
    private final ConcurrentHashMap<String, String[]> generatedDownloadMeta = new ConcurrentHashMap<>();
    // A save waiting for the storage permission (Android 9 and lower).
    private byte[] pendingSaveBytes;
    private String pendingSaveName;
    private String pendingSaveMime;

    /**
     * The order matters. Bridges are added before any load because injected interfaces appear only
     * in pages loaded after addJavascriptInterface. configureWebView installs the clients before
     * handleLaunchIntent starts the first load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        // These names must match the globals the injected scripts call: FenleVoScrollBridge,
        // ClockChatAndroid and FenleVoDownload.
        webView.addJavascriptInterface(new ScrollBridge(), "FenleVoScrollBridge");
        webView.addJavascriptInterface(new ClockChatBridge(), "ClockChatAndroid");
        webView.addJavascriptInterface(new DownloadBridge(), "FenleVoDownload");
        progressBar = findViewById(R.id.progressBar);
        offlineView = findViewById(R.id.offlineView);
        loadingView = findViewById(R.id.loadingView);
        Button retry = findViewById(R.id.retryButton);
        Button offlineClockButton = findViewById(R.id.offlineClockButton);
        offlinePendingText = findViewById(R.id.offlinePendingText);
        // The manager gets updateOfflineClockCount as its change callback. That method posts to
        // the UI thread itself, so the manager may call it from any thread.
        offlineClockManager = new OfflineClockManager(this, this::updateOfflineClockCount);
        configureWebView();
        // Retry loads nothing while device location is off; it only re-shows the location dialog.
        retry.setOnClickListener(v -> {
            if (isDeviceLocationEnabled()) {
                loadHome();
            } else {
                showLocationRequiredDialog();
            }
        });
        offlineClockButton.setOnClickListener(v -> showOfflineClockDialog());
        // The location dialog is non-blocking here: the launch load below still proceeds while it
        // is shown.
        if (!isDeviceLocationEnabled()) showLocationRequiredDialog();
        // restoreState returns null when the bundle held no WebView state; only then is the launch
        // intent applied.
        if (savedInstanceState != null) {
            // The restored page is kept: the launch link applies only when nothing was restored,
            // and there is no fallback load of the home page.
            if (webView.restoreState(savedInstanceState) == null) handleLaunchIntent(getIntent(), false);
        } else {
            // A fresh start loads the deep link when one is recognized and the home page
            // otherwise.
            handleLaunchIntent(getIntent(), true);
        }
        // Chat-head setup, the offline manager and the pending-count label start after the first
        // load has been issued.
        setupClockChatHead();
        offlineClockManager.start();
        updateOfflineClockCount();
    }

    /**
     * Outcomes: a null intent loads home only when loadFallbackHome is set. A recognized link
     * loads directly when online and shows the offline view when not, and it never falls back to
     * home. Any other intent loads home only when loadFallbackHome is set.
     */
    private void handleLaunchIntent(Intent intent, boolean loadFallbackHome) {
        if (intent == null) {
            if (loadFallbackHome) loadHome();
            return;
        }
        String url = normalizeFenleVoDeepLink(intent.getData());
        if (url != null) {
            if (online()) {
                offlineView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(url);
            } else {
                showOffline();
            }
            return;
        }
        if (loadFallbackHome) loadHome();
    }

    // Accepts web links on the site's own host as they are; custom-scheme links are
    // mapped to the site, either via their "url" parameter or their path and query.
    private String normalizeFenleVoDeepLink(Uri uri) {
        // Returning null makes handleLaunchIntent treat the intent as having no link.
        if (uri == null) return null;
        // Scheme and host are lowercased with Locale.US so the comparisons below are
        // case-insensitive and do not depend on the device language.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        String hostValue = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);

        // The host must equal the site host or end with a dot followed by it. A name that only
        // shares the trailing letters, with no dot boundary, does not match.
        if (("https".equals(scheme) || "http".equals(scheme)) &&
                ("portal.example".equals(hostValue) || hostValue.endsWith(".portal.example"))) {
            return uri.toString();
        }
        // Links in this custom scheme are rewritten onto the site origin over https.
        if ("clockprov2".equals(scheme)) {
            // An explicit url parameter wins only if it passes the same scheme and host test. A
            // parse failure or a foreign host falls through to the path mapping below.
            String explicitUrl = uri.getQueryParameter("url");
            if (explicitUrl != null && !explicitUrl.trim().isEmpty()) {
                try {
                    Uri explicit = Uri.parse(explicitUrl);
                    String explicitScheme = explicit.getScheme() == null ? "" : explicit.getScheme().toLowerCase(Locale.US);
                    String explicitHost = explicit.getHost() == null ? "" : explicit.getHost().toLowerCase(Locale.US);
                    if (("https".equals(explicitScheme) || "http".equals(explicitScheme)) &&
                            ("portal.example".equals(explicitHost) || explicitHost.endsWith(".portal.example"))) {
                        return explicit.toString();
                    }
                } catch (Exception ignored) {}
            }
            String path = uri.getPath();
            if (path == null || path.trim().isEmpty()) path = "/results_library";
            // Guarantees exactly one slash between the origin and the path when they are
            // concatenated.
            if (!path.startsWith("/")) path = "/" + path;
            Uri.Builder builder = Uri.parse("https://portal.example" + path).buildUpon();
            // Every query key except url is copied, including repeated values in their original
            // order.
            for (String key : uri.getQueryParameterNames()) {
                if ("url".equals(key)) continue;
                for (String value : uri.getQueryParameters(key)) builder.appendQueryParameter(key, value);
            }
            return builder.build().toString();
        }
        return null;
    }

    /**
     * setIntent makes later getIntent calls see this intent. Passing false means an intent without
     * a recognized link leaves the current page alone.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleLaunchIntent(intent, false);
    }

    /**
     * Posting to the UI thread lets callers on any thread use this. The null checks cover a call
     * before onCreate has assigned both fields.
     */
    private void updateOfflineClockCount() {
        runOnUiThread(() -> {
            if (offlinePendingText != null && offlineClockManager != null) {
                offlinePendingText.setText("Pending offline clocks: " + offlineClockManager.pendingCount());
            }
        });
    }

    /**
     * The dialog collects a secret code and saves an offline clock record with the best known
     * device location.
     */
    private void showOfflineClockDialog() {
        android.widget.EditText input = new android.widget.EditText(this);
        input.setSingleLine(true);
        input.setHint("Enter Secret Code");
        input.setTextSize(18);
        input.setPadding(36, 20, 36, 20);

        new AlertDialog.Builder(this)
                .setTitle("Offline Clock")
                .setMessage("The clock will be securely saved on this phone and submitted automatically when internet returns.")
                .setView(input)
                .setPositiveButton("SAVE CLOCK", (d, w) -> {
                    String secret = input.getText().toString().trim();
                    // AlertDialog buttons dismiss the dialog after the click, so an empty entry
                    // shows the toast and the user must reopen the dialog.
                    if (secret.isEmpty()) {
                        Toast.makeText(this, "Enter the Secret Code.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Use the most recent last-known location from any enabled provider.
                    Location location = null;
                    try {
                        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            for (String provider : lm.getProviders(true)) {
                                Location l = lm.getLastKnownLocation(provider);
                                if (l != null && (location == null || l.getTime() > location.getTime())) location = l;
                            }
                        }
                    } catch (Exception ignored) {}
                    // The toast shows the manager's message whatever the save outcome; the count
                    // label is then refreshed.
                    OfflineClockManager.SaveResult result = offlineClockManager.save(secret, location);
                    Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
                    updateOfflineClockCount();
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /**
     * Defaults to true, so the chat head counts as enabled until the user turns it off.
     */
    private boolean isClockChatEnabled() {
        return getSharedPreferences("clock_chat", MODE_PRIVATE).getBoolean("enabled", true);
    }

    /**
     * With overlay permission, the service starts. Without it, the user is prompted at most once.
     * The asked-once flag lives in the activity's own preferences, not the clock_chat file, so
     * clearPreviousAccountClockChat does not reset it.
     */
    private void setupClockChatHead() {
        if (!isClockChatEnabled()) return;
        if (Settings.canDrawOverlays(this)) {
            startClockChatService();
            return;
        }
        if (getPreferences(MODE_PRIVATE).getBoolean("clock_chat_overlay_asked", false)) return;
        getPreferences(MODE_PRIVATE).edit().putBoolean("clock_chat_overlay_asked", true).apply();
        requestClockChatOverlayPermission();
    }

    /**
     * The package-specific overlay screen is opened for a result so onActivityResult can start the
     * service. The generic fallback is opened without a result, so on that path the service starts
     * only on a later page finish or toggle.
     */
    private void requestClockChatOverlayPermission() {
        new AlertDialog.Builder(this)
                .setTitle("Enable Clock Chat Head")
                .setMessage("Allow Clock Pro to display over other apps so the Messenger-style Clock Chat head can stay available while Clock Pro is minimized. You can turn it off anytime from Dashboard or drag the bubble to Remove.")
                .setPositiveButton("ALLOW", (d, w) -> {
                    try {
                        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(i, OVERLAY_PERMISSION_REQUEST);
                    } catch (Exception e) {
                        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
                    }
                })
                .setNegativeButton("NOT NOW", null)
                .show();
    }

    /**
     * The preference is written before acting on it. Enabling without overlay permission prompts
     * every time, bypassing the asked-once flag used by setupClockChatHead.
     */
    private void setClockChatEnabled(boolean enabled) {
        getSharedPreferences("clock_chat", MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
        if (enabled) {
            if (Settings.canDrawOverlays(this)) startClockChatService();
            else requestClockChatOverlayPermission();
        } else {
            stopService(new Intent(this, ClockChatService.class));
        }
    }

    /**
     * Does nothing when the preference is off. On Android O and newer, a foreground-service start
     * is used.
     */
    private void startClockChatService() {
        if (!isClockChatEnabled()) return;
        Intent svc = new Intent(this, ClockChatService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) startForegroundService(svc);
        else startService(svc);
    }

    /**
     * This is a case-insensitive substring test on the whole URL. HOME_URL itself matches via
     * /login.php, so each home load clears chat data. Any URL containing action=logout also
     * matches.
     */
    private boolean isAccountBoundaryUrl(String url) {
        if (url == null) return false;
        String low = url.toLowerCase(Locale.US);
        return low.contains("portal.example/login") ||
                low.contains("portal.example/logout") ||
                low.contains("/login.php") ||
                low.contains("/logout.php") ||
                low.contains("action=logout");
    }

    // Wipes the chat data of the previous account but keeps the user's on/off choice.
    private void clearPreviousAccountClockChat() {
        android.content.SharedPreferences prefs = getSharedPreferences("clock_chat", MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("enabled", true);
        prefs.edit().clear().putBoolean("enabled", enabled).commit();
        stopService(new Intent(this, ClockChatService.class));
    }

    /**
     * Runs from both onPageStarted and onPageFinished, so a boundary page clears twice; the second
     * clear leaves the same result.
     */
    private void clearClockChatAtAccountBoundary(String url) {
        if (!isAccountBoundaryUrl(url)) return;
        clearPreviousAccountClockChat();
    }

    /**
     * Exposed to page scripts as ClockChatAndroid; the injected dashboard card checks for it and
     * calls setEnabled.
     */
    private class ClockChatBridge {
        @JavascriptInterface
        public boolean isEnabled() { return isClockChatEnabled(); }

        @JavascriptInterface
        public void setEnabled(boolean enabled) {
            runOnUiThread(() -> {
                setClockChatEnabled(enabled);
                installDashboardClockChatSwitch(webView != null ? webView.getUrl() : "");
            });
        }
    }

    /**
     * Receives the result of the injected scroll watcher's canUp check on every touch and scroll
     * event.
     */
    private class ScrollBridge {
        @JavascriptInterface
        public void setCanScrollUp(boolean canScrollUp) {
            pageCanScrollUp = canScrollUp;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        // JavaScript and DOM storage are required by the injected scripts and the site. Mixed
        // content is refused, and zoom is turned off entirely.
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setBlockNetworkImage(false);
        // Keeps the platform default user agent and appends an app marker to it.
        s.setUserAgentString(s.getUserAgentString() + " FenleVoV2-Android/1.0.10.2");
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setBackgroundColor(getColor(R.color.clock_navy));
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView only; first-party cookies are enabled
        // globally through the shared CookieManager.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // false lets the WebView load site links itself; true means handleUrl has already
                // dispatched the link elsewhere.
                return handleUrl(request.getUrl());
            }
            // Each main-frame start clears chat data on account pages, resets the failure and
            // scroll flags, and brings the WebView forward. Before the first reveal, the timer is
            // removed and re-posted so only one timeout is ever pending.
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                clearClockChatAtAccountBoundary(url);
                mainFrameLoadFailed = false;
                pageCanScrollUp = false;
                offlineView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                if (!firstPageVisible) {
                    loadingView.setVisibility(View.VISIBLE);
                    startupHandler.removeCallbacks(startupTimeout);
                    startupHandler.postDelayed(startupTimeout, STARTUP_TIMEOUT_MS);
                }
            }
            // Reveals as soon as content is drawn, ahead of onPageFinished, unless this load has
            // failed or the network has dropped.
            @Override public void onPageCommitVisible(WebView view, String url) {
                if (!mainFrameLoadFailed && online()) revealPage();
            }
            // A failed or offline finish shows the offline view. Otherwise each script is
            // re-injected: the scroll and download scripts skip reinstallation through window
            // flags, and the card replaces itself by id.
            @Override public void onPageFinished(WebView view, String url) {
                if (mainFrameLoadFailed || !online()) {
                    showOffline();
                } else {
                    clearClockChatAtAccountBoundary(url);
                    installDomScrollWatcher();
                    installDashboardClockChatSwitch(url);
                    installNativeDownloadBridge();
                    // Restarts the chat service on normal pages. For example, after login lands on
                    // the dashboard, this restarts the service that the login page's boundary
                    // clear stopped.
                    if (!isAccountBoundaryUrl(url) && isClockChatEnabled() && Settings.canDrawOverlays(MainActivity.this)) startClockChatService();
                    revealPage();
                }
            }
            // Only main-frame failures switch to offline; errors on images, scripts and other
            // subresources are ignored.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    mainFrameLoadFailed = true;
                    view.stopLoading();
                    showOffline();
                }
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only status codes from 400 up count, for example a 404 or 500 on the document
                // itself; successful main-frame responses never reach this branch.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) {
                    mainFrameLoadFailed = true;
                    view.stopLoading();
                    showOffline();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int progress) {
                // The bar is hidden once progress reaches 100 and shown for any lower value.
                progressBar.setProgress(progress);
                progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
            }
            // WebView expects each chooser callback to be answered, so a pending one is completed
            // with null before being replaced. The method returns true on both the success and the
            // no-picker path.
            @Override public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                try {
                    startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                } catch (ActivityNotFoundException e) {
                    fileCallback = null;
                    Toast.makeText(MainActivity.this, "No file picker found.", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            // Once CAMERA is held, every resource the page asked for is granted. Otherwise the
            // request is parked and the runtime prompt is shown.
            @Override public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> {
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        request.grant(request.getResources());
                    } else {
                        pendingWebPermission = request;
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, WEB_PERMISSION_REQUEST);
                    }
                });
            }
            // With device location off, the origin is denied without retaining the answer, so the
            // page can ask again later. With fine location held, it is allowed, also unretained.
            // Otherwise the callback waits for the permission prompt.
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (!isDeviceLocationEnabled()) {
                    callback.invoke(origin, false, false);
                    showLocationRequiredDialog();
                    return;
                }
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    geoOrigin = origin;
                    geoCallback = callback;
                    // Both fine and coarse are requested, but onRequestPermissionsResult reads
                    // only results[0], the fine-location outcome.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, GEO_PERMISSION_REQUEST);
                }
            }
        });

        // The content length passed by the WebView is dropped; download() works from the URL, user
        // agent, disposition and MIME type.
        webView.setDownloadListener((url, userAgent, disposition, mime, length) -> download(url, userAgent, disposition, mime));
    }


    /**
     * API 28 and newer use the master location switch. Older versions count location as on if
     * either the GPS or the network provider is enabled. Any exception counts as off.
     */
    private boolean isDeviceLocationEnabled() {
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                return lm != null && lm.isLocationEnabled();
            }
            return (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) ||
                    (lm != null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (Exception ignored) { return false; }
    }

    /**
     * Returns early while finishing, while a dialog is already up, or when location is on. The
     * dialog is not cancelable, so the flag is reset by both buttons and the dismiss listener.
     */
    private void showLocationRequiredDialog() {
        if (isFinishing() || locationDialogShowing || isDeviceLocationEnabled()) return;
        locationDialogShowing = true;
        new AlertDialog.Builder(this)
                .setTitle("Turn On Location")
                .setMessage("Clock Pro V2 needs your phone Location/GPS for Clock In. If Location is turned off, you may experience problems when clocking your pigeon.\n\nTap GO TO SETTINGS and turn on Location.")
                .setCancelable(false)
                .setPositiveButton("GO TO SETTINGS", (dialog, which) -> {
                    locationDialogShowing = false;
                    try {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } catch (Exception e) {
                        try { startActivity(new Intent(Settings.ACTION_SETTINGS)); } catch (Exception ignored) {
                            Toast.makeText(this, "Please turn on Location in phone Settings.", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("NOT NOW", (dialog, which) -> {
                    locationDialogShowing = false;
                    dialog.dismiss();
                })
                .setOnDismissListener(dialog -> locationDialogShowing = false)
                .show();
    }

    // Injects an on/off card for the chat head at the top of the dashboard page.
    private void installDashboardClockChatSwitch(String url) {
        // The card goes on pages whose URL contains "dashboard" or ends with "/". Lowercasing here
        // uses the default locale.
        if (webView == null || url == null) return;
        String low = url.toLowerCase();
        if (!(low.contains("dashboard") || low.endsWith("/"))) return;
        boolean enabled = isClockChatEnabled();
        // The script exits if the ClockChatAndroid bridge is absent and removes any earlier card
        // by id, so repeated injection leaves a single card. The initial switch state is written
        // into the script from the Java preference. A click repaints first and then calls
        // setEnabled, which re-injects the card from the stored value.
        String js =
                "(function(){if(!window.ClockChatAndroid)return;"
                        + "var old=document.getElementById('cpAndroidClockChatCard');if(old)old.remove();"
                        + "var card=document.createElement('div');card.id='cpAndroidClockChatCard';"
                        + "card.style.cssText='box-sizing:border-box;width:100%;max-width:760px;margin:10px auto;padding:12px 14px;background:#071a36;color:#fff;border:1px solid #164b8f;border-left:5px solid #0d6efd;border-radius:12px;display:flex;align-items:center;gap:12px;font-family:system-ui,-apple-system,Segoe UI,sans-serif;box-shadow:0 6px 18px rgba(0,0,0,.12)';"
                        + "var logo=document.createElement('div');logo.textContent='💬';logo.style.cssText='width:42px;height:42px;border-radius:50%;display:grid;place-items:center;background:#0d6efd;font-size:20px;flex:0 0 auto';"
                        + "var txt=document.createElement('div');txt.style.cssText='min-width:0;flex:1';"
                        + "txt.innerHTML='<div style=\"font-size:14px;font-weight:900\">Clock Chat Head</div><div style=\"font-size:10px;color:#b9c9df;margin-top:2px\">Messenger-style Clock In • Forecast • System Messages</div>';"
                        + "var sw=document.createElement('button');sw.type='button';sw.id='cpClockChatSwitch';sw.setAttribute('aria-label','Toggle Clock Chat Head');"
                        + "function paint(on){sw.dataset.on=on?'1':'0';sw.innerHTML='<span></span><b>'+(on?'ON':'OFF')+'</b>';sw.style.background=on?'#0d6efd':'#475569';var dot=sw.querySelector('span');dot.style.transform=on?'translateX(22px)':'translateX(0)';}"
                        + "sw.style.cssText='position:relative;width:50px;height:26px;border:0;border-radius:99px;padding:3px;cursor:pointer;flex:0 0 auto;transition:.2s;color:#fff';"
                        + "var st=document.createElement('style');st.textContent='#cpClockChatSwitch span{position:absolute;left:3px;top:3px;width:20px;height:20px;background:white;border-radius:50%;transition:.2s;box-shadow:0 1px 5px rgba(0,0,0,.35)}#cpClockChatSwitch b{position:absolute;inset:0;display:grid;place-items:center;font-size:7px;font-weight:900;pointer-events:none}';document.head.appendChild(st);paint(" + (enabled ? "true" : "false") + ");"
                        + "sw.onclick=function(){var on=sw.dataset.on!=='1';paint(on);try{ClockChatAndroid.setEnabled(on)}catch(e){}};"
                        + "card.appendChild(logo);card.appendChild(txt);card.appendChild(sw);"
                        + "var host=document.querySelector('.page-body,.dashboard-content,.main-content,main,.container-fluid,.container')||document.body;"
                        + "if(host.firstChild)host.insertBefore(card,host.firstChild);else host.appendChild(card);})();";
        // evaluateJavascript must be called on the UI thread; both callers run there.
        webView.evaluateJavascript(js, null);
    }

    /**
     * Protocol per id: begin, then zero or more chunk calls, then finish. A chunk or finish for an
     * id without a begin is ignored. Calling begin again with the same id replaces the buffer and
     * metadata.
     */
    private class DownloadBridge {
        @JavascriptInterface
        public void begin(String id, String fileName, String mimeType) {
            if (id == null || id.isEmpty()) return;
            generatedDownloadBuffers.put(id, new ByteArrayOutputStream());
            generatedDownloadMeta.put(id, new String[]{fileName == null ? "" : fileName, mimeType == null ? "application/octet-stream" : mimeType});
            // The toast falls back to a generic label when the name is null or blank.
            String shown = fileName == null || fileName.trim().isEmpty() ? "Clock Pro file" : fileName;
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Preparing " + shown + "...", Toast.LENGTH_SHORT).show());
        }

        @JavascriptInterface
        public void chunk(String id, String base64Chunk) {
            try {
                ByteArrayOutputStream out = generatedDownloadBuffers.get(id);
                if (out == null || base64Chunk == null) return;
                byte[] part = Base64.decode(base64Chunk, Base64.DEFAULT);
                // Locks on the buffer itself so writes into one download's buffer are serialized.
                synchronized (out) {
                    out.write(part);
                }
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public void finish(String id) {
            try {
                // Both entries are removed before saving, so a second finish for the same id finds
                // nothing and returns.
                ByteArrayOutputStream out = generatedDownloadBuffers.remove(id);
                String[] meta = generatedDownloadMeta.remove(id);
                if (out == null || meta == null) return;
                saveGeneratedFile(out.toByteArray(), meta[0], meta[1]);
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Unable to save file.", Toast.LENGTH_LONG).show());
            }
        }

        @JavascriptInterface
        public void saveBase64(String fileName, String mimeType, String base64Data) {
            if (base64Data == null || base64Data.trim().isEmpty()) return;
            String clean = base64Data;
            try {
                int comma = clean.indexOf(',');
                if (clean.startsWith("data:") && comma >= 0) clean = clean.substring(comma + 1);
                clean = clean.replaceAll("\\s", "");
                saveGeneratedFile(Base64.decode(clean, Base64.DEFAULT), fileName, mimeType);
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Unable to save file.", Toast.LENGTH_LONG).show());
            }
        }
    }

    // Hooks blob:/data: downloads in the page and streams them to DownloadBridge.
    private void installNativeDownloadBridge() {
        // Does nothing while the WebView is gone; download() also calls this on demand.
        if (webView == null) return;
        // The flag limits installation to once per document. createObjectURL is wrapped to
        // remember each Blob by its URL, and revocation is delayed 15000 ms so a later save still
        // finds it. Anchor click(), capture-phase clicks on a[download] and window.open are
        // intercepted; saveHref returns true to suppress the default action. An unknown blob: URL
        // is fetched and returns true at once. Reads are sent in 24576-byte slices, a multiple of
        // 3, so each base64 chunk is exactly 32768 characters with no inner padding. extFor checks
        // MIME substrings in order and falls back to .bin.
        String js = "(function(){"
                + "if(window.__fenleVoNativeDownloadInstalled)return;window.__fenleVoNativeDownloadInstalled=true;"
                + "var cpBlobMap=new Map(),nativeCreate=URL.createObjectURL.bind(URL),nativeRevoke=URL.revokeObjectURL.bind(URL);"
                + "URL.createObjectURL=function(o){var u=nativeCreate(o);try{if(o instanceof Blob)cpBlobMap.set(u,o);}catch(e){}return u;};"
                + "URL.revokeObjectURL=function(u){setTimeout(function(){try{cpBlobMap.delete(u);nativeRevoke(u);}catch(e){}},15000);};"
                + "function extFor(m){var x=(m||'').toLowerCase();if(x.indexOf('pdf')>=0)return '.pdf';if(x.indexOf('spreadsheetml')>=0||x.indexOf('xlsx')>=0)return '.xlsx';if(x.indexOf('ms-excel')>=0)return '.xls';if(x.indexOf('wordprocessingml')>=0||x.indexOf('docx')>=0)return '.docx';if(x.indexOf('presentationml')>=0||x.indexOf('pptx')>=0)return '.pptx';if(x.indexOf('msword')>=0)return '.doc';if(x.indexOf('csv')>=0)return '.csv';if(x.indexOf('webp')>=0)return '.webp';if(x.indexOf('jpeg')>=0||x.indexOf('jpg')>=0)return '.jpg';if(x.indexOf('png')>=0)return '.png';if(x.indexOf('zip')>=0)return '.zip';return '.bin';}"
                + "function safeName(n,m){n=(n||'').trim();return n||('FenleVo_'+Date.now()+extFor(m));}"
                + "function sendBlob(blob,name){try{var mime=blob.type||'application/octet-stream',id='cp_'+Date.now()+'_'+Math.random().toString(36).slice(2),r=new FileReader();FenleVoDownload.begin(id,safeName(name,mime),mime);r.onload=function(){try{var u=new Uint8Array(r.result),step=24576;for(var i=0;i<u.length;i+=step){var sub=u.subarray(i,Math.min(i+step,u.length)),bin='',j=0;for(j=0;j<sub.length;j++)bin+=String.fromCharCode(sub[j]);FenleVoDownload.chunk(id,btoa(bin));}FenleVoDownload.finish(id);}catch(e){}};r.onerror=function(){};r.readAsArrayBuffer(blob);return true;}catch(e){return false;}}"
                + "function dataToBlob(h){try{var k=h.indexOf(','),head=h.substring(0,k),body=h.substring(k+1),m=(head.match(/data:([^;]+)/)||[])[1]||'application/octet-stream',b=head.indexOf(';base64')>=0?atob(body):decodeURIComponent(body),u=new Uint8Array(b.length);for(var i=0;i<b.length;i++)u[i]=b.charCodeAt(i);return new Blob([u],{type:m});}catch(e){return null;}}"
                + "function saveHref(h,n){if(!h)return false;if(h.indexOf('blob:')===0){var b=cpBlobMap.get(h);if(b)return sendBlob(b,n);fetch(h).then(function(x){return x.blob();}).then(function(x){sendBlob(x,n);}).catch(function(){});return true;}if(h.indexOf('data:')===0){var d=dataToBlob(h);return d?sendBlob(d,n):false;}return false;}"
                + "window.FenleVoSaveBlob=function(b,n){return sendBlob(b,n);};window.FenleVoSaveDataUrl=function(d,n){var b=dataToBlob(String(d||''));return b?sendBlob(b,n):false;};"
                + "var ac=HTMLAnchorElement.prototype.click;HTMLAnchorElement.prototype.click=function(){var h=this.href||this.getAttribute('href')||'',n=this.getAttribute('download')||'';if(saveHref(h,n))return;return ac.apply(this,arguments);};"
                + "document.addEventListener('click',function(e){var a=e.target&&e.target.closest?e.target.closest('a[download]'):null;if(a&&saveHref(a.href||a.getAttribute('href')||'',a.getAttribute('download')||'')){e.preventDefault();e.stopImmediatePropagation();}},true);"
                + "var wo=window.open;window.open=function(u){if(typeof u==='string'&&saveHref(u,''))return null;return wo.apply(window,arguments);};"
                + "})();";
        // Like the other injected scripts, this is evaluated in whatever document is current when
        // it runs.
        webView.evaluateJavascript(js, null);
    }

    /**
     * Example: "My%20File" is decoded to "My File", has no dot, and gets an extension from the
     * MIME type, or png when the type is unknown. Decoding runs before the character replacement,
     * so "%2F" becomes "/" and then "_". URLDecoder also turns "+" into a space. An empty result
     * becomes FenleVo_ plus a yyyyMMdd_HHmmss timestamp.
     */
    private String normalizedFileName(String requestedName, String mimeType) {
        String name = requestedName == null ? "" : requestedName.trim();
        try { name = URLDecoder.decode(name, "UTF-8"); } catch (Exception ignored) {}
        name = name.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_");
        if (name.isEmpty()) {
            name = "FenleVo_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        }
        if (!name.contains(".")) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            name += "." + (ext == null || ext.isEmpty() ? "png" : ext);
        }
        return name;
    }

    /**
     * A missing MIME type defaults to image/png. On Android 9 and lower without write permission,
     * the save is parked in one pending slot and resumed from onRequestPermissionsResult; a second
     * parked save replaces the first.
     */
    private void saveGeneratedFile(byte[] bytes, String requestedName, String mimeType) {
        String mime = mimeType == null || mimeType.isEmpty() ? "image/png" : mimeType;
        String name = normalizedFileName(requestedName, mime);

        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingSaveBytes = bytes;
            pendingSaveName = name;
            pendingSaveMime = mime;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
            return;
        }

        // Writing runs on a new thread off the UI thread. The lambda captures the local bytes,
        // name and mime, so clearing the pending fields later does not affect a save already
        // started.
        new Thread(() -> {
            try {
                // On Android 10 and newer, images go to the Images collection and everything else
                // to Downloads, each under a FenleVo subfolder.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    boolean image = mime.startsWith("image/");
                    Uri collection = image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                    // For example, "Pictures/FenleVo" for images and "Download/FenleVo" for
                    // everything else.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, (image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS) + "/FenleVo");
                    // IS_PENDING 1 hides the entry until the bytes are written; the update below
                    // sets it to 0 to publish it.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    Uri item = getContentResolver().insert(collection, values);
                    if (item == null) throw new Exception("MediaStore insert failed");
                    try (OutputStream out = getContentResolver().openOutputStream(item)) {
                        if (out == null) throw new Exception("Output stream unavailable");
                        out.write(bytes);
                    }
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    getContentResolver().update(item, values, null, null);
                } else {
                    // The legacy path writes into the public Pictures or Download folder. An
                    // existing file with the same name is overwritten, and the media scanner
                    // broadcast lets gallery apps list the new file.
                    File dir = new File(Environment.getExternalStoragePublicDirectory(mime.startsWith("image/") ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS), "FenleVo");
                    if (!dir.exists() && !dir.mkdirs()) throw new Exception("Cannot create folder");
                    File output = new File(dir, name);
                    try (FileOutputStream out = new FileOutputStream(output)) {
                        out.write(bytes);
                    }
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(output)));
                }
                runOnUiThread(() -> Toast.makeText(MainActivity.this, mime.startsWith("image/") ? "Saved to Gallery • FenleVo" : "Saved to Downloads • FenleVo", Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Save failed. Please try again.", Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    // Reports to ScrollBridge whether the page or any scrollable element can still scroll up.
    private void installDomScrollWatcher() {
        // Skipped while the WebView is gone; the script is evaluated on each good page finish.
        if (webView == null) return;
        // On a repeat install, the script only re-reports. canUp returns true when the root, the
        // last touched container or any scrollable element has scrollTop above 1 px. isScrollable
        // needs overflow-y auto/scroll/overlay and content at least 3 px taller than the box; for
        // example, scrollHeight 500 with clientHeight 499 does not count. Touch and scroll
        // listeners use the capture phase so nested scroll containers are seen too.
        String js = "(function(){" +
                "if(window.__fenleVoScrollWatcherInstalled){" +
                "  try{window.__fenleVoReportScroll&&window.__fenleVoReportScroll();}catch(e){}" +
                "  return;" +
                "}" +
                "window.__fenleVoScrollWatcherInstalled=true;" +
                "var active=null;" +
                "function root(){return document.scrollingElement||document.documentElement||document.body;}" +
                "function isScrollable(el){" +
                "  if(!el||el===document||el===window)return false;" +
                "  try{" +
                "    var s=getComputedStyle(el),oy=s.overflowY;" +
                "    return (oy==='auto'||oy==='scroll'||oy==='overlay') && el.scrollHeight>el.clientHeight+2;" +
                "  }catch(e){return false;}" +
                "}" +
                "function nearestScrollable(el){" +
                "  var n=el;" +
                "  while(n&&n!==document.body&&n!==document.documentElement){" +
                "    if(isScrollable(n))return n;" +
                "    n=n.parentElement;" +
                "  }" +
                "  return root();" +
                "}" +
                "function canUp(){" +
                "  var r=root();" +
                "  var rootTop=(r&&r.scrollTop)||window.pageYOffset||0;" +
                "  if(rootTop>1)return true;" +
                "  if(active&&active!==r&&active.scrollTop>1)return true;" +
                "  var els=document.querySelectorAll('*');" +
                "  for(var i=0;i<els.length;i++){" +
                "    var el=els[i];" +
                "    if(el&&el.scrollTop>1&&isScrollable(el))return true;" +
                "  }" +
                "  return false;" +
                "}" +
                "window.__fenleVoReportScroll=function(){" +
                "  try{FenleVoScrollBridge.setCanScrollUp(!!canUp());}catch(e){}" +
                "};" +
                "document.addEventListener('touchstart',function(e){" +
                "  active=nearestScrollable(e.target);" +
                "  window.__fenleVoReportScroll();" +
                "},true);" +
                "document.addEventListener('touchmove',function(){window.__fenleVoReportScroll();},true);" +
                "document.addEventListener('touchend',function(){setTimeout(window.__fenleVoReportScroll,0);},true);" +
                "document.addEventListener('scroll',function(e){" +
                "  if(e&&e.target&&e.target.nodeType===1)active=nearestScrollable(e.target);" +
                "  window.__fenleVoReportScroll();" +
                "},true);" +
                "window.addEventListener('scroll',window.__fenleVoReportScroll,true);" +
                "window.__fenleVoReportScroll();" +
                "})();";
        // The first report runs immediately after install, so the flag reflects the page as soon
        // as it loads.
        webView.evaluateJavascript(js, null);
    }

    // Keeps the site's own pages in the WebView; everything else goes to another app.
    private boolean handleUrl(Uri uri) {
        // Lowercasing here uses the default locale, unlike normalizeFenleVoDeepLink.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        if ((scheme.equals("https") || scheme.equals("http")) &&
                (host.equals("portal.example") || host.endsWith(".portal.example"))) return false;
        // Every other link, including non-http schemes such as tel: or mailto:, goes to
        // ACTION_VIEW. The method returns true even when no app opens it, so the WebView never
        // loads such links itself.
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (Exception e) { Toast.makeText(this, "Unable to open link.", Toast.LENGTH_SHORT).show(); }
        return true;
    }

    private void download(String url, String userAgent, String disposition, String mime) {
        try {
            // DownloadManager cannot fetch blob: or data: URLs. The script bridge is ensured here
            // (a no-op if already present), and saving relies on the page-side hooks.
            if (url != null && (url.startsWith("blob:") || url.startsWith("data:"))) {
                installNativeDownloadBridge();
                Toast.makeText(this, "Preparing file...", Toast.LENGTH_SHORT).show();
                return;
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            String filename = URLUtil.guessFileName(url, disposition, mime);
            // Passing the WebView's cookies and user agent lets the download request carry the
            // same session as the page.
            request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
            request.addRequestHeader("User-Agent", userAgent);
            request.setMimeType(mime);
            request.setTitle(filename);
            request.setDescription("Downloading from Clock Pro");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The name comes from URLUtil.guessFileName using the URL, Content-Disposition and
            // MIME type. Any exception, including a failed enqueue, shows the failure toast.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            Toast.makeText(this, "Download started.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) { Toast.makeText(this, "Download failed.", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Online means an active network that declares the internet capability; reachability of the
     * site is not tested.
     */
    private boolean online() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Resetting both flags re-arms the startup timeout and the loading view on the next
     * onPageStarted.
     */
    private void loadHome() {
        firstPageVisible = false;
        mainFrameLoadFailed = false;
        if (online()) {
            offlineView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(HOME_URL);
        }
        else showOffline();
    }

    /**
     * Idempotent. It cancels the startup timeout and leaves only the WebView visible.
     */
    private void revealPage() {
        firstPageVisible = true;
        startupHandler.removeCallbacks(startupTimeout);
        loadingView.setVisibility(View.GONE);
        offlineView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Also cancels the startup timeout and hides the progress bar, so nothing re-shows the page
     * until the next onPageStarted.
     */
    private void showOffline() {
        startupHandler.removeCallbacks(startupTimeout);
        loadingView.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        offlineView.setVisibility(View.VISIBLE);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseResult yields the chosen Uris, or null on cancel. Clearing the field afterwards
        // keeps the next chooser from completing this callback a second time.
        if (requestCode == FILE_CHOOSER_REQUEST && fileCallback != null) {
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileCallback = null;
        }
        // The result code is ignored; the permission is queried again directly.
        if (requestCode == OVERLAY_PERMISSION_REQUEST && Settings.canDrawOverlays(this)) {
            startClockChatService();
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Only the first result is read, and an empty array, as when the request is interrupted,
        // counts as denied.
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == WEB_PERMISSION_REQUEST && pendingWebPermission != null) {
            if (granted) pendingWebPermission.grant(pendingWebPermission.getResources());
            else pendingWebPermission.deny();
            pendingWebPermission = null;
        }
        if (requestCode == GEO_PERMISSION_REQUEST && geoCallback != null) {
            // The page gets the answer without retaining it. A denial also offers a shortcut to
            // this app's settings page.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null; geoOrigin = null;
            if (!granted) {
                new AlertDialog.Builder(this)
                        .setTitle("Location Permission Required")
                        .setMessage("Location permission was not allowed. You may experience problems using Clock In. Please allow Location permission for Clock Pro V2.")
                        .setPositiveButton("APP SETTINGS", (d,w) -> {
                            try {
                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(i);
                            } catch (Exception ex) { Toast.makeText(this, "Open Clock Pro V2 permissions and allow Location.", Toast.LENGTH_LONG).show(); }
                        })
                        .setNegativeButton("NOT NOW", null).show();
            }
        }

        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            if (granted && pendingSaveBytes != null) {
                // The parked save re-enters saveGeneratedFile. The permission check now passes,
                // and the stored name goes through normalizedFileName a second time.
                saveGeneratedFile(pendingSaveBytes, pendingSaveName, pendingSaveMime);
            } else if (!granted) {
                Toast.makeText(this, "Storage permission is needed to save the file.", Toast.LENGTH_LONG).show();
            }
            // The slot is cleared after both grant and denial, so a parked save is attempted at
            // most once.
            pendingSaveBytes = null; pendingSaveName = null; pendingSaveMime = null;
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Re-checks location on every return to the foreground, for example after coming back from
        // the location settings screen.
        if (webView != null && !isDeviceLocationEnabled()) showLocationRequiredDialog();
    }

    @Override public void onBackPressed() {
        // Back walks the WebView's history before leaving the activity.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    /**
     * The WebView state is saved into the bundle that onCreate's restoreState reads.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { webView.saveState(outState); super.onSaveInstanceState(outState); }
    /**
     * Pending timeout messages are removed first so startupTimeout cannot touch views after
     * teardown. The offline manager is stopped before the WebView is destroyed.
     */
    @Override protected void onDestroy() { startupHandler.removeCallbacksAndMessages(null); if (offlineClockManager != null) offlineClockManager.stop(); webView.stopLoading(); webView.destroy(); super.onDestroy(); }
}
