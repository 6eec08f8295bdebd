/*
 * Runs MainActivity and VoiceService together under Robolectric, with speech replaced by direct
 * calls to the service's RecognitionListener methods. Each test reads the outcome from three
 * places: the text of notification 2, the visibility of the listeningBorder view, and the last
 * JavaScript the WebView evaluated. Because the main looper's clock drives the app's timers,
 * idleFor can step past silence and follow-up timeouts without real waiting. The page's side of
 * the conversation comes from calling the WebView's "MarleyApp" bridge by reflection.
 */
package com.melnobex.marley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The voice assistant as the app runs it; the RecognitionListener calls stand for speech. The
 * app's classes are instrumented so that their System.currentTimeMillis follows the test's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.melnobex.marley")
public class VoiceServiceTest {
    private Application app;
    private MainActivity activity;
    private VoiceService service;

    /**
     * The session and voice setting are saved before MainActivity is built, because the activity's
     * start is what launches VoiceService; that start intent is then fed to a real service
     * instance with start id 1, and setup waits until the model is ready and the status reads the
     * wake-word text.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TestSupport.prefs(TestSupport.SESSION).setVoiceEnabled(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(VoiceService.class, started).create().startCommand(0, 1).get();
        TestSupport.waitFor(() -> status().equals("Listening for 'Marley'..."));
    }

    /**
     * Gives an empty string, not null, while notification 2 has not been posted yet.
     */
    private String status() {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        return notification == null ? "" : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Idles the looper first so that posted UI changes land before the visibility is read.
     */
    private int border() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.listeningBorder).getVisibility();
    }

    /**
     * setAccessible lets the call through when the bridge's class is not public.
     */
    private void pageCalls(String method) throws Exception {
        Object bridge = shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("MarleyApp");
        Method call = bridge.getClass().getMethod(method);
        call.setAccessible(true);
        call.invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper's clock by the given time and runs every task that falls due within it.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String lastJavascript() {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastEvaluatedJavascript();
    }

    /**
     * The wake word heard in a partial result opens listening; the utterance that follows goes to
     * the page only after 2000 ms of silence, without the wake word, its comma or the original
     * capitals.
     */
    @Test
    public void wakeWordThenSilenceTypesUtteranceIntoPage() {
        assertTrue(new File(app.getFilesDir(), "vosk-model-small-en-us-0.15/README").isFile());
        service.onPartialResult("{\"partial\": \"hey marley\"}");
        assertEquals(View.VISIBLE, border());
        assertEquals("Listening...", status());

        service.onPartialResult("{\"partial\": \"hey marley what time\"}");
        service.onResult("{\"text\": \"Hey Marley, what time is it\"}");
        idleFor(2000);
        assertTrue(lastJavascript(), lastJavascript().contains("prompt.value = 'what time is it';"));
        assertEquals(View.GONE, border());
        assertEquals("Processing...", status());
    }

    /**
     * A ttsStopped with no ttsStarted before it leaves the status unchanged. After speech ends,
     * the follow-up window is still open 500 ms later and has closed by 30500 ms.
     */
    @Test
    public void ttsStopAfterSubmitOpensFollowUpUntilItsTimeout() throws Exception {
        service.onPartialResult("{\"partial\": \"marley\"}");
        service.onPartialResult("{\"partial\": \"marley open the news\"}");
        idleFor(2000);
        assertTrue(lastJavascript().contains("prompt.value = 'open the news';"));

        pageCalls("ttsStopped");
        assertEquals("Processing...", status());
        pageCalls("ttsStarted");
        assertEquals("Marley speaking...", status());
        idleFor(1000);
        pageCalls("ttsStopped");
        assertEquals("Waiting for follow-up...", status());
        idleFor(500);
        assertEquals(View.VISIBLE, border());

        idleFor(30000);
        assertEquals("Listening for 'Marley'...", status());
        assertEquals(View.GONE, border());
    }

    /**
     * Only the files inside the model folder are deleted, leaving the folder itself in place; the
     * new service, created with no start intent, must still put README back.
     */
    @Test
    public void modelLeftHalfCopiedIsUnpackedAgain() throws Exception {
        service.onDestroy();
        File model = new File(app.getFilesDir(), "vosk-model-small-en-us-0.15");
        for (File file : model.listFiles()) {
            file.delete();
        }
        Robolectric.buildService(VoiceService.class).create();
        TestSupport.waitFor(() -> new File(model, "README").isFile());
    }

    /**
     * Back cancels listening but does not finish the activity; the notification's first action,
     * delivered as start id 2, makes the service stop itself.
     */
    @Test
    public void backWhileListeningCancelsAndKillStopsService() {
        service.onPartialResult("{\"partial\": \"marley\"}");
        assertEquals(View.VISIBLE, border());
        activity.onBackPressed();
        assertEquals(View.GONE, border());
        assertEquals("Listening for 'Marley'...", status());
        assertFalse(activity.isFinishing());

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
