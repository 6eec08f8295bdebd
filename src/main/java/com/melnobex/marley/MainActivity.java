/*
 * Hosts a web app in a WebView for a signed-in user and links it to a location service and a voice
 * service. onCreate sends a user with no saved session to the login screen. Otherwise it wires the
 * views, loads the page, restarts the services that preferences mark as enabled, and registers
 * three non-exported broadcast receivers. The saved session JSON is written into the page's
 * localStorage when a page starts loading, and voice text arriving by broadcast is placed into the
 * page's prompt and submitted. A settings bottom sheet toggles the services and voice timeouts;
 * enabling a service runs through permission checks, and pending flags carry the user's request
 * across the asynchronous permission callback. Receivers and the WebView are released in
 * onDestroy.
 */
package com.melnobex.marley;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * Loaded once in setupWebView; later loads come only from swipe-to-refresh reloads or
     * navigation inside the page.
     */
    private static final String MARLEY_URL = "https://webapp.example/assistant/";

    /**
     * The location and background-location codes form a chain: a grant for the first leads to the
     * request for the second, and only the second's outcome starts the service.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1001;
    private static final int BACKGROUND_LOCATION_PERMISSION_REQUEST = 1002;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 1003;
    private static final int AUDIO_PERMISSION_REQUEST = 1004;

    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private View loadingOverlay;
    private FloatingActionButton fabSettings;

    private AppPreferences prefs;
    /**
     * Cleared by swipe-to-refresh and set only after injectSession actually writes a session, so
     * once true, later page starts skip injection until the next refresh.
     */
    private boolean sessionInjected = false;
    private BroadcastReceiver finishReceiver;
    private BroadcastReceiver voiceTextReceiver;
    private BroadcastReceiver listeningStateReceiver;
    private View listeningBorder;
    /**
     * Written by the listening-state receiver and read by onBackPressed to decide whether Back
     * cancels listening or goes to the page.
     */
    private volatile boolean isListening = false;

    // Pending service starts (waiting for permissions)
    private boolean pendingGpsEnable = false;
    /**
     * Set only when the user turns a switch on, and cleared when the service starts or permission
     * is denied. On the restore path in onCreate they stay false. So if the mic permission is
     * granted in response to that restore request, the voice service is not started, and a denied
     * background-location permission does not start GPS either.
     */
    private boolean pendingVoiceEnable = false;

    /**
     * Finish requests are registered in setupFinishReceiver and make the activity close and remove
     * its task.
     */
    public static final String ACTION_FINISH = "com.melnobex.marley.FINISH_ACTIVITY";
    public static final String ACTION_LOG = "com.melnobex.marley.LOG";
    public static final String EXTRA_LEVEL = "level";
    public static final String EXTRA_MESSAGE = "message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_webview);

        // Preferences must exist before the session check, which reads from them.
        prefs = new AppPreferences(this);

        // Check if we have saved session
        if (!prefs.hasSession()) {
            // Returning here skips all setup, so webView and the receivers stay null; that is why
            // onDestroy null-checks each of them.
            goToLogin();
            return;
        }

        // initViews must run first because setupWebView and setupFab use the view fields it
        // assigns.
        initViews();
        setupWebView();
        setupFab();

        // Restore service states after app restart
        if (prefs.isGpsTrackingEnabled()) {
            // Runs with pendingGpsEnable false, so a background-location denial on this path does
            // not start the service, unlike a start from the settings switch.
            checkAndStartGps();
        }
        if (prefs.isVoiceEnabled()) {
            checkAndStartVoice();
        }

        // Listen for finish broadcast
        setupFinishReceiver();

        // Listen for voice text broadcast (for injection into WebView)
        setupVoiceTextReceiver();

        // Listen for listening state changes
        setupListeningStateReceiver();
    }

    private void initViews() {
        webView = findViewById(R.id.webView);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        fabSettings = findViewById(R.id.fabSettings);
        listeningBorder = findViewById(R.id.listeningBorder);

        // SwipeRefreshLayout colors
        swipeRefresh.setColorSchemeColors(0xFFD17300);

        // Refresh listener
        swipeRefresh.setOnRefreshListener(() -> {
            // Clearing the flag lets onPageStarted write the session again for the reloaded page.
            sessionInjected = false;
            webView.reload();
        });
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);

        // WebViewClient for page load handling
        webView.setWebViewClient(new WebViewClient() {
            // The FAB is hidden at every load start; only the page can show it again, through
            // setFabVisible.
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Hide FAB during page load
                fabSettings.hide();
                // Re-inject session on page load
                if (!sessionInjected) {
                    injectSession();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hide loading overlay
                loadingOverlay.setVisibility(View.GONE);
                // Stop refresh animation
                swipeRefresh.setRefreshing(false);
                // Set focus to WebView
                view.requestFocus();
            }
        });

        webView.setWebChromeClient(new WebChromeClient());

        // Add JavaScript interface for communication
        webView.addJavascriptInterface(new MarleyJSInterface(), "MarleyApp");

        // Load Marley
        webView.loadUrl(MARLEY_URL);
    }

    /**
     * The JSON goes inside a single-quoted JS string, so its backslashes and single quotes are
     * escaped. Example: {"name":"O'Neil"} is written as {"name":"O\'Neil"}. The flag is set only
     * when a session exists, so a null session is retried on the next page start.
     */
    private void injectSession() {
        String sessionJson = prefs.getSessionJson();
        if (sessionJson != null) {
            // Escape backslashes, then single quotes, in JSON
            String escaped = sessionJson.replace("\\", "\\\\").replace("'", "\\'");
            String js = "localStorage.setItem('marley_session', '" + escaped + "');";
            webView.evaluateJavascript(js, null);
            sessionInjected = true;
        }
    }

    private void setupFab() {
        fabSettings.setOnClickListener(v -> showSettingsSheet());
    }

    // JavaScript interface for WebView -> Native communication
    private class MarleyJSInterface {
        /**
         * Called by page scripts through the MarleyApp object. These calls arrive on a WebView
         * background thread, so the UI changes below are posted with runOnUiThread.
         */
        @android.webkit.JavascriptInterface
        public void setFabVisible(boolean visible) {
            runOnUiThread(() -> {
                if (visible) {
                    fabSettings.show();
                } else {
                    fabSettings.hide();
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void setSwipeRefreshEnabled(boolean enabled) {
            runOnUiThread(() -> swipeRefresh.setEnabled(enabled));
        }

        /**
         * The TTS calls only forward the page's speech start and stop as broadcasts with
         * VoiceService's action strings; no view is touched, so no UI-thread hop is needed.
         */
        @android.webkit.JavascriptInterface
        public void ttsStarted() {
            // Broadcast that text-to-speech has started
            sendBroadcast(new Intent(VoiceService.ACTION_TTS_STARTED));
        }

        @android.webkit.JavascriptInterface
        public void ttsStopped() {
            // Broadcast that text-to-speech has stopped
            sendBroadcast(new Intent(VoiceService.ACTION_TTS_STOPPED));
        }
    }

    /**
     * Any matching broadcast closes the activity and removes its task. Both branches register with
     * the not-exported flag: newer releases take it directly, and older ones go through
     * ContextCompat.
     */
    private void setupFinishReceiver() {
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finishAndRemoveTask();
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(finishReceiver, new IntentFilter(ACTION_FINISH), Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter(ACTION_FINISH), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private void setupVoiceTextReceiver() {
        voiceTextReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing or empty text extra is ignored, so nothing is written to the page.
                String text = intent.getStringExtra(VoiceService.EXTRA_TEXT);
                if (text != null && !text.isEmpty()) {
                    injectVoiceText(text);
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(voiceTextReceiver, new IntentFilter(VoiceService.ACTION_SUBMIT_TEXT), Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, voiceTextReceiver, new IntentFilter(VoiceService.ACTION_SUBMIT_TEXT), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private void setupListeningStateReceiver() {
        listeningStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unknown actions fall through untouched; the border change is posted to the UI
                // thread, while the flag is written at once.
                String action = intent.getAction();
                if (VoiceService.ACTION_LISTENING_STARTED.equals(action)) {
                    isListening = true;
                    runOnUiThread(() -> listeningBorder.setVisibility(View.VISIBLE));
                } else if (VoiceService.ACTION_LISTENING_STOPPED.equals(action)) {
                    isListening = false;
                    runOnUiThread(() -> listeningBorder.setVisibility(View.GONE));
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(VoiceService.ACTION_LISTENING_STARTED);
        filter.addAction(VoiceService.ACTION_LISTENING_STOPPED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(listeningStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, listeningStateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Builds a single-quoted JS literal. Backslashes are escaped first so the backslashes added
     * for quotes and line breaks are not doubled again. Example: It's, followed by a line break,
     * becomes It\'s\n as literal characters, keeping the script on one line. If the page has no
     * element with id prompt, nothing happens. The input event lets page listeners see the new
     * value, and sendMessage is called only if the page defines it as a global function.
     */
    private void injectVoiceText(String text) {
        // Escape for JavaScript string
        String escaped = text
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r");

        String js = "(function() {" +
            "  var prompt = document.getElementById('prompt');" +
            "  if (prompt) {" +
            "    prompt.value = '" + escaped + "';" +
            "    prompt.dispatchEvent(new Event('input', {bubbles: true}));" +
            "    if (typeof sendMessage === 'function') sendMessage();" +
            "  }" +
            "})();";
        webView.evaluateJavascript(js, null);
    }

    /**
     * A new sheet is built on every FAB tap, and each control is set from preferences before its
     * listener is attached, so the initial setChecked or setProgress calls do not start or stop
     * services.
     */
    private void showSettingsSheet() {
        BottomSheetDialog bottomSheet = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_settings, null);
        bottomSheet.setContentView(sheetView);

        // User info
        TextView textUserInfo = sheetView.findViewById(R.id.textUserInfo);
        textUserInfo.setText("Logged in as: " + prefs.getPersonName());

        // GPS toggle
        SwitchCompat switchGps = sheetView.findViewById(R.id.switchGpsTracking);
        switchGps.setChecked(prefs.isGpsTrackingEnabled());
        switchGps.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Preferences are set to enabled only when startGpsService runs, so a denied
                // permission leaves the saved state off.
                pendingGpsEnable = true;
                checkAndStartGps();
            } else {
                stopGpsService();
                // Turning off stops the service first, then records the disabled state.
                prefs.setGpsTrackingEnabled(false);
            }
        });

        // Voice toggle
        SwitchCompat switchVoice = sheetView.findViewById(R.id.switchVoiceAssistant);
        View voiceSettings = sheetView.findViewById(R.id.voiceSettingsContainer);
        switchVoice.setChecked(prefs.isVoiceEnabled());
        voiceSettings.setVisibility(prefs.isVoiceEnabled() ? View.VISIBLE : View.GONE);
        switchVoice.setOnCheckedChangeListener((buttonView, isChecked) -> {
            voiceSettings.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            if (isChecked) {
                pendingVoiceEnable = true;
                checkAndStartVoice();
            } else {
                stopVoiceService();
                prefs.setVoiceEnabled(false);
            }
        });

        // Timeout sliders
        SeekBar seekSilence = sheetView.findViewById(R.id.seekSilenceTimeout);
        SeekBar seekFollowUp = sheetView.findViewById(R.id.seekFollowUpTimeout);
        TextView textSilence = sheetView.findViewById(R.id.textSilenceValue);
        TextView textFollowUp = sheetView.findViewById(R.id.textFollowUpValue);

        // Timeouts are stored in milliseconds, but the bars work in whole seconds. Example: a
        // stored 7500 shows as 7s, and releasing the bar saves 7000.
        int silenceSec = prefs.getSilenceTimeout() / 1000;
        int followUpSec = prefs.getFollowUpTimeout() / 1000;
        seekSilence.setProgress(silenceSec);
        seekFollowUp.setProgress(followUpSec);
        textSilence.setText(silenceSec + "s");
        textFollowUp.setText(followUpSec + "s");

        seekSilence.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textSilence.setText(progress + "s");
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved only when the drag ends rather than on every step, so the voice service
                // restarts once per adjustment.
                prefs.setSilenceTimeout(seekBar.getProgress() * 1000);
                restartVoiceServiceIfRunning();
            }
        });

        seekFollowUp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textFollowUp.setText(progress + "s");
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                prefs.setFollowUpTimeout(seekBar.getProgress() * 1000);
                restartVoiceServiceIfRunning();
            }
        });

        // Logout button
        Button btnLogout = sheetView.findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(v -> {
            // The sheet is dismissed before logout because goToLogin finishes this activity.
            bottomSheet.dismiss();
            logout();
        });

        // Re-login button is hidden
        Button btnRelogin = sheetView.findViewById(R.id.btnRelogin);
        btnRelogin.setVisibility(View.GONE);

        bottomSheet.show();
    }

    // === GPS Service ===

    private void checkAndStartGps() {
        // Only fine location is checked, and the result handler looks only at the first grant,
        // which is fine location.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                LOCATION_PERMISSION_REQUEST);
        } else {
            checkBackgroundLocationAndStart();
        }
    }

    /**
     * On releases before Q there is no separate background permission, so the service starts
     * directly.
     */
    private void checkBackgroundLocationAndStart() {
        // Android 10+ requires separate background location permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    BACKGROUND_LOCATION_PERMISSION_REQUEST);
                return;
            }
        }
        startGpsService();
    }

    private void startGpsService() {
        // Marks tracking enabled and clears the pending request before starting, so both the
        // switch path and the permission-result paths end in the same state.
        prefs.setGpsTrackingEnabled(true);
        pendingGpsEnable = false;

        Intent intent = new Intent(this, LocationService.class);
        // The service receives the person id from preferences as an extra.
        intent.putExtra("person_id", prefs.getPersonId());
        startForegroundService(intent);

        Toast.makeText(this, "GPS tracking enabled", Toast.LENGTH_SHORT).show();
    }

    /**
     * Does not change preferences; each caller records the disabled state itself.
     */
    private void stopGpsService() {
        Intent intent = new Intent(this, LocationService.class);
        stopService(intent);
        Toast.makeText(this, "GPS tracking disabled", Toast.LENGTH_SHORT).show();
    }

    // === Voice Service ===

    private void checkAndStartVoice() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                AUDIO_PERMISSION_REQUEST);
        } else {
            startVoiceService();
        }
    }

    private void startVoiceService() {
        prefs.setVoiceEnabled(true);
        pendingVoiceEnable = false;
        Intent intent = new Intent(this, VoiceService.class);
        startForegroundService(intent);
        Toast.makeText(this, "Voice assistant enabled", Toast.LENGTH_SHORT).show();
    }

    private void stopVoiceService() {
        Intent intent = new Intent(this, VoiceService.class);
        stopService(intent);
        Toast.makeText(this, "Voice assistant disabled", Toast.LENGTH_SHORT).show();
    }

    private void restartVoiceServiceIfRunning() {
        // Does nothing when voice is disabled, so new timeouts saved then are only stored in
        // preferences. Stopping and then starting with the same intent brings the service up again
        // after the change.
        if (prefs.isVoiceEnabled()) {
            // Restart to apply new timeout settings
            Intent intent = new Intent(this, VoiceService.class);
            stopService(intent);
            startForegroundService(intent);
        }
    }

    // === Logout ===

    private void logout() {
        // Stop services
        if (prefs.isVoiceEnabled()) {
            // Only services that preferences mark as enabled are stopped, and the enabled flags
            // are not cleared, so after the next login onCreate starts them again.
            stopVoiceService();
        }
        if (prefs.isGpsTrackingEnabled()) {
            stopGpsService();
        }

        // Clear session
        prefs.clearSession();

        // Go to login
        goToLogin();
    }

    private void goToLogin() {
        // finish removes this activity, so Back from the login screen does not return here.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    // === Permission Results ===

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST:
                // An empty results array counts as a denial and takes the else branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkBackgroundLocationAndStart();
                } else {
                    // A refusal clears both the pending request and the saved enabled state, so a
                    // restart does not ask again.
                    pendingGpsEnable = false;
                    prefs.setGpsTrackingEnabled(false);
                    Toast.makeText(this, "Location permission required for GPS tracking", Toast.LENGTH_LONG).show();
                }
                break;

            case BACKGROUND_LOCATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startGpsService();
                } else {
                    // Start anyway, but warn
                    if (pendingGpsEnable) {
                        startGpsService();
                        Toast.makeText(this, "GPS will only work while app is open (no background permission)", Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case AUDIO_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant without a pending switch request, as on the restore path, starts
                    // nothing.
                    if (pendingVoiceEnable) {
                        startVoiceService();
                    }
                } else {
                    pendingVoiceEnable = false;
                    prefs.setVoiceEnabled(false);
                    Toast.makeText(this, "Microphone permission required for voice assistant", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While listening, Back only sends a cancel broadcast limited to this app's package.
        // Otherwise the page's handleAndroidBack decides first. evaluateJavascript reports the
        // script's value as a JSON string, so only a returned boolean true counts as handled; a
        // missing function yields "null" and falls through to WebView history or finishing.
        if (isListening) {
            // Cancel listening
            Intent intent = new Intent(VoiceService.ACTION_CANCEL_LISTENING);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else {
            // Let JS handle it first
            webView.evaluateJavascript(
                "handleAndroidBack()",
                result -> {
                    // If JS didn't handle it, go back in WebView history or finish
                    if (!"true".equals(result)) {
                        runOnUiThread(() -> {
                            if (webView.canGoBack()) {
                                webView.goBack();
                            } else {
                                finish();
                            }
                        });
                    }
                }
            );
        }
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws for a receiver that is not registered, so each call is wrapped
        // and the exception ignored; the null checks cover the early return in onCreate.
        if (finishReceiver != null) {
            try { unregisterReceiver(finishReceiver); } catch (Exception ignored) {}
        }
        if (voiceTextReceiver != null) {
            try { unregisterReceiver(voiceTextReceiver); } catch (Exception ignored) {}
        }
        if (listeningStateReceiver != null) {
            try { unregisterReceiver(listeningStateReceiver); } catch (Exception ignored) {}
        }
        if (webView != null) {
            // Destroying the WebView releases its resources before the activity goes away.
            webView.destroy();
        }
        super.onDestroy();
    }
}
