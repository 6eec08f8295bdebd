/*
 * Robolectric tests of MainActivity with the shared session, whose name is Ana O'Neil, person id 7
 * and token tok-1. They cover handing over to login when there is no session and injecting the
 * session into the page's localStorage. They also cover the MarleyApp JavaScript bridge, the
 * settings dialog with its voice switch, timeout slider and logout button, the finish broadcast,
 * and Back handling. Work the activity posts to the main thread only runs when the tests idle the
 * main looper, so they do that after each such action.
 */
package com.melnobex.marley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = TestSupport.prefs(TestSupport.SESSION);
    }

    /**
     * setup runs create, start and resume. Idling afterwards runs anything the activity posted
     * meanwhile.
     */
    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ShadowWebView webView(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    /**
     * Returns the dialog's root view, reached through its user info text, so tests can find every
     * control in it.
     */
    private static View openSettings(MainActivity activity) {
        activity.findViewById(R.id.fabSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.textUserInfo).getRootView();
    }

    @Test
    public void withoutSessionHandsOverToLoginAndFinishes() {
        // Replaces the session set in setUp with none before launching.
        TestSupport.prefs(null);
        MainActivity activity = launch();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageGetsSessionOnceUntilRefreshAndOverlayGoesWhenLoaded() throws Exception {
        MainActivity activity = launch();
        ShadowWebView web = webView(activity);
        assertEquals("https://webapp.example/assistant/", web.getLastLoadedUrl());
        WebView view = activity.findViewById(R.id.webView);

        // onPageStarted is called by hand, as the WebView would call it. The first start injects
        // the session with single quotes escaped, because the name Ana O'Neil would otherwise end
        // the JavaScript string literal.
        web.getWebViewClient().onPageStarted(view, web.getLastLoadedUrl(), null);
        assertEquals("localStorage.setItem('marley_session', '"
                + TestSupport.SESSION.replace("'", "\\'") + "');", web.getLastEvaluatedJavascript());

        // A marker script is evaluated first. After a second page start the last script is still
        // the marker, which shows the session is injected only once until a refresh.
        view.evaluateJavascript("other()", null);
        web.getWebViewClient().onPageStarted(view, web.getLastLoadedUrl(), null);
        assertEquals("other()", web.getLastEvaluatedJavascript());

        SwipeRefreshLayout swipeRefresh = activity.findViewById(R.id.swipeRefresh);
        // SwipeRefreshLayout keeps its listener in a private field, so it is read by reflection
        // and called directly, as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();
        // A refresh reloads the page exactly once and allows the session to be injected again on
        // the next page start.
        assertEquals(1, web.getReloadInvocations());
        web.getWebViewClient().onPageStarted(view, web.getLastLoadedUrl(), null);
        assertTrue(web.getLastEvaluatedJavascript().startsWith("localStorage.setItem('marley_session'"));

        // The loading overlay stays until onPageFinished, then is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingOverlay).getVisibility());
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingOverlay).getVisibility());
    }

    @Test
    public void pageBridgeShowsFabAndSwitchesPullToRefresh() throws Exception {
        MainActivity activity = launch();
        // The shadow returns the bridge only as an Object, so its methods are found and called by
        // reflection. The looper idle after the calls lets their posted effects apply.
        Object bridge = webView(activity).getJavascriptInterface("MarleyApp");
        Method setFabVisible = bridge.getClass().getMethod("setFabVisible", boolean.class);
        Method setSwipeRefreshEnabled = bridge.getClass().getMethod("setSwipeRefreshEnabled", boolean.class);
        setFabVisible.setAccessible(true);
        setSwipeRefreshEnabled.setAccessible(true);

        setFabVisible.invoke(bridge, false);
        setSwipeRefreshEnabled.invoke(bridge, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.fabSettings).getVisibility());
        assertFalse(activity.findViewById(R.id.swipeRefresh).isEnabled());

        setFabVisible.invoke(bridge, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabSettings).getVisibility());
    }

    @Test
    public void voiceSwitchStartsVoiceServiceOnlyWithMicrophonePermission() {
        MainActivity activity = launch();
        View sheet = openSettings(activity);
        // The sheet shows the session's name, and the voice options stay hidden while voice is
        // off.
        assertEquals("Logged in as: Ana O'Neil", ((TextView) sheet.findViewById(R.id.textUserInfo)).getText().toString());
        assertEquals(View.GONE, sheet.findViewById(R.id.voiceSettingsContainer).getVisibility());

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        sheet.findViewById(R.id.switchVoiceAssistant).performClick();
        // A denial for request code 1004 is delivered directly. Voice must stay off and no service
        // may start.
        activity.onRequestPermissionsResult(1004, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(prefs.isVoiceEnabled());
        assertNull(shadowOf(app).getNextStartedService());

        sheet.findViewById(R.id.switchVoiceAssistant).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission now granted, switching voice on must save it, show the voice options
        // and start VoiceService.
        sheet.findViewById(R.id.switchVoiceAssistant).performClick();
        assertTrue(prefs.isVoiceEnabled());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.voiceSettingsContainer).getVisibility());
        assertEquals(VoiceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sliderSavesMillisecondsAndRestartsRunningVoiceService() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        prefs.setVoiceEnabled(true);
        MainActivity activity = launch();
        // Clears the start caused by launching with voice on, so any later start can only come
        // from the slider.
        shadowOf(app).clearStartedServices();
        View sheet = openSettings(activity);
        // The defaults of 2000 and 30000 ms are shown as whole seconds.
        assertEquals("2s", ((TextView) sheet.findViewById(R.id.textSilenceValue)).getText().toString());
        assertEquals("30s", ((TextView) sheet.findViewById(R.id.textFollowUpValue)).getText().toString());

        SeekBar seekSilence = sheet.findViewById(R.id.seekSilenceTimeout);
        // Progress counts seconds, so 5 is saved as 5000 ms. The test calls onStopTrackingTouch by
        // hand because it expects the value to be applied when a drag ends. Voice is running, so
        // the change stops VoiceService and starts it again.
        seekSilence.setProgress(5);
        shadowOf(seekSilence).getOnSeekBarChangeListener().onStopTrackingTouch(seekSilence);
        assertEquals("5s", ((TextView) sheet.findViewById(R.id.textSilenceValue)).getText().toString());
        assertEquals(5000, prefs.getSilenceTimeout());
        assertEquals(VoiceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(VoiceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void logoutClearsSessionAndReturnsToLogin() {
        MainActivity activity = launch();
        // Logout must clear the session, open LoginActivity and finish.
        openSettings(activity).findViewById(R.id.btnLogout).performClick();
        assertFalse(prefs.hasSession());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishBroadcastClosesActivity() {
        MainActivity activity = launch();
        // The broadcast is addressed to the app's own package.
        app.sendBroadcast(new Intent(MainActivity.ACTION_FINISH).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesBackInPageHistoryOrFinishesUnlessPageHandlesIt() {
        MainActivity activity = launch();
        ShadowWebView web = webView(activity);

        // Back first asks the page through handleAndroidBack, and the answer passed to the
        // callback decides what happens. "true" means the page handled it, so the activity stays
        // open.
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // "false" with page history present falls back to one goBack.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals("handleAndroidBack()", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history and an answer that is not "true", such as "null", Back finishes the
        // activity.
        web.setCanGoBack(false);
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
