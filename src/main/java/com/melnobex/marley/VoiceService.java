/*
 * Runs a foreground Android service that keeps offline Vosk speech recognition running, waits for
 * "marley" in partial results, then captures one spoken command and broadcasts it to the app's own
 * package. A background thread copies the model out of the assets and loads it, then posts to a
 * main-looper Handler to start the recognizer; every timeout runnable is posted to that same
 * Handler. A three-state machine (IDLE, LISTENING, FOLLOW_UP) is driven by recognizer callbacks,
 * by those timeouts, and by the in-app TTS_STARTED, TTS_STOPPED and CANCEL_LISTENING broadcasts.
 * After a submit the recognizer is paused, and a later accepted TTS stop resumes it for a limited
 * follow-up window in which no wake word is needed. The notification text is rewritten at each
 * state change.
 */
package com.melnobex.marley;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

/**
 * Passed as the RecognitionListener to startListening, so the recognizer reports its partial,
 * final and error events straight to this service.
 */
public class VoiceService extends Service implements RecognitionListener {

    private static final String TAG = "VoiceService";
    private static final String CHANNEL_ID = "marley_voice_channel";
    private static final int NOTIFICATION_ID = 2;
    private static final String ACTION_KILL = "com.melnobex.marley.ACTION_KILL";

    /**
     * Hard cap on one listening session, counted from the wake word. When it fires, whatever text
     * has been captured is submitted even if the user is still talking.
     */
    private static final int LISTENING_TIMEOUT_MS = 8000;
    /**
     * A TTS_STOPPED broadcast that arrives within 2000 ms of the last submit, with no TTS start
     * since that submit, is dropped. This way a stop event left over from earlier speech cannot
     * open follow-up mode before the reply has been spoken, while a short reply still can.
     */
    private static final long TTS_CALLBACK_MIN_DELAY = 2000;

    /**
     * IDLE waits for the wake word, LISTENING collects one command, and FOLLOW_UP treats any
     * partial of three or more characters as the start of a new command.
     */
    private enum State { IDLE, LISTENING, FOLLOW_UP }
    private State currentState = State.IDLE;

    private Model voskModel;
    private SpeechService voskService;

    private Handler handler;
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;

    private Runnable listeningTimeoutRunnable;
    private Runnable silenceTimeoutRunnable;
    private Runnable followUpTimeoutRunnable;

    /**
     * These defaults are overwritten by loadSettings in onCreate before any timer is posted.
     */
    private int silenceTimeoutMs = 2000;  // Loaded from settings
    private int followUpTimeoutMs = 30000; // Loaded from settings

    /**
     * Holds the last lowercased partial seen while LISTENING. It is the fallback utterance when no
     * result has arrived, and it lets repeated identical partials be ignored for silence tracking.
     */
    private String lastPartialResult = "";
    /**
     * Replaced, not appended, on each non-empty result, so only the latest segment survives.
     */
    private String accumulatedText = "";  // Latest recognized result
    private boolean heardSpeech = false;  // Track if we've heard any real words

    /**
     * Both are wall-clock milliseconds compared in onTtsStopped. Because lastSubmitTime starts at
     * 0, the elapsed time before any submit is huge, and an early TTS stop is never filtered as
     * too soon.
     */
    private long lastSubmitTime = 0;
    private long lastTtsStartTime = 0;
    private BroadcastReceiver ttsReceiver;
    /**
     * Set in onDestroy and read by startVosk, which lets a model that finishes loading after
     * destruction be released instead of started.
     */
    private boolean destroyed = false;

    public static final String ACTION_SUBMIT_TEXT = "com.melnobex.marley.SUBMIT_TEXT";
    public static final String ACTION_LISTENING_STARTED = "com.melnobex.marley.LISTENING_STARTED";
    public static final String ACTION_LISTENING_STOPPED = "com.melnobex.marley.LISTENING_STOPPED";
    public static final String ACTION_TTS_STARTED = "com.melnobex.marley.TTS_STARTED";
    public static final String ACTION_TTS_STOPPED = "com.melnobex.marley.TTS_STOPPED";
    public static final String ACTION_CANCEL_LISTENING = "com.melnobex.marley.CANCEL_LISTENING";
    public static final String EXTRA_TEXT = "text";

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper, so every timeout runs on the main thread, as does the
        // dynamically registered receiver's onReceive.
        handler = new Handler(Looper.getMainLooper());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        createNotificationChannel();
        // Promoted to foreground at once, before the slow model load, with a placeholder status.
        startForeground(NOTIFICATION_ID, createNotification("Initializing..."));

        sendLog("VoiceService created", "INFO");

        // Load settings
        loadSettings();

        // Unpacking and loading the model are blocking file work, so they run on their own thread
        // and hand back through handler.post in initializeVosk.
        new Thread(this::initializeVosk).start();
        setupAudioFocus();
        setupTtsReceiver();
        Log.i(TAG, "VoiceService created");
    }

    private void loadSettings() {
        AppPreferences prefs = new AppPreferences(this);
        silenceTimeoutMs = prefs.getSilenceTimeout();
        followUpTimeoutMs = prefs.getFollowUpTimeout();
        Log.d(TAG, "Loaded settings: silence=" + silenceTimeoutMs + "ms, followUp=" + followUpTimeoutMs + "ms");
    }

    /**
     * Routes the three in-app control actions to their handlers. From Android 13 on it is
     * registered as not exported, so only broadcasts from inside the app are delivered.
     */
    private void setupTtsReceiver() {
        ttsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_TTS_STARTED.equals(action)) {
                    onTtsStarted();
                } else if (ACTION_TTS_STOPPED.equals(action)) {
                    onTtsStopped();
                } else if (ACTION_CANCEL_LISTENING.equals(action)) {
                    onCancelListening();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_TTS_STARTED);
        filter.addAction(ACTION_TTS_STOPPED);
        filter.addAction(ACTION_CANCEL_LISTENING);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(ttsReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(ttsReceiver, filter);
        }
    }

    /**
     * Broadcasts a log line to MainActivity's receiver, limited to this package. Failures are only
     * written to logcat, so logging never throws into its callers.
     */
    private void sendLog(String message, String level) {
        try {
            Intent intent = new Intent(MainActivity.ACTION_LOG);
            intent.putExtra(MainActivity.EXTRA_MESSAGE, message);
            intent.putExtra(MainActivity.EXTRA_LEVEL, level);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to send log: " + e.getMessage());
        }
    }

    /**
     * Runs on the worker thread. On any failure only the log and the notification show it; the
     * recognizer never starts and voskService stays null.
     */
    private void initializeVosk() {
        try {
            sendLog("Loading Vosk model...", "INFO");
            Log.i(TAG, "Loading Vosk model...");
            updateNotification("Loading voice model...");

            // The marker file is written only once the whole copy has finished, so a folder left
            // half copied is unpacked again. Once the marker exists, the assets are not copied
            // again.
            File modelDir = new File(getFilesDir(), "vosk-model-small-en-us-0.15");
            File unpackedMarker = new File(modelDir, "unpacked.done");

            if (!unpackedMarker.exists()) {
                sendLog("Unpacking model from assets...", "INFO");
                unpackModelFromAssets(modelDir);
                unpackedMarker.createNewFile();
            }

            // The Model loads from the unpacked folder's absolute path on disk, not from the
            // assets.
            voskModel = new Model(modelDir.getAbsolutePath());
            sendLog("Vosk model loaded!", "INFO");

            // Moves recognizer startup onto the main thread, where the state machine and the
            // destroyed check live.
            handler.post(this::startVosk);

        } catch (Exception e) {
            String msg = "Failed to initialize Vosk: " + e.getMessage();
            sendLog(msg, "ERROR");
            Log.e(TAG, msg);
            updateNotification("Voice error");
        }
    }

    private void unpackModelFromAssets(File targetDir) throws IOException {
        targetDir.mkdirs();
        copyAssetFolder(getAssets(), "vosk-model-small-en-us-0.15", targetDir.getAbsolutePath());
        sendLog("Model unpacked", "INFO");
    }

    /**
     * Copies an asset tree recursively. An entry whose list() is non-empty is treated as a folder;
     * one with no children, or one whose list() throws, is copied as a file. For example, a folder
     * entry with model files inside recurses, while each file inside it lists empty and is
     * streamed out.
     */
    private void copyAssetFolder(AssetManager assetManager, String source, String dest) throws IOException {
        String[] files = assetManager.list(source);
        File destFolder = new File(dest);
        if (!destFolder.exists()) {
            destFolder.mkdirs();
        }

        for (String file : files) {
            String sourcePath = source + "/" + file;
            String destPath = dest + "/" + file;

            try {
                String[] subFiles = assetManager.list(sourcePath);
                if (subFiles.length > 0) {
                    copyAssetFolder(assetManager, sourcePath, destPath);
                } else {
                    copyAssetFile(assetManager, sourcePath, destPath);
                }
            } catch (IOException e) {
                copyAssetFile(assetManager, sourcePath, destPath);
            }
        }
    }

    /**
     * Streams the asset in 8 KB chunks and overwrites any existing file at dest.
     * Try-with-resources closes both streams even when a read or write fails.
     */
    private void copyAssetFile(AssetManager assetManager, String source, String dest) throws IOException {
        try (InputStream in = assetManager.open(source);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    private void startVosk() {
        // A kill during model loading destroys the service before this runs. The model, loaded
        // after onDestroy, is released here and no recognizer is started.
        if (destroyed) {
            if (voskModel != null) voskModel.close();
            return;
        }
        try {
            int permissionCheck = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO);
            // Permission is checked only here. Without it the service keeps running with no
            // recognizer, and the later setPause calls are skipped because voskService is null.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                sendLog("ERROR: No mic permission!", "ERROR");
                updateNotification("No mic permission");
                return;
            }

            // The recognizer and the audio capture are both set to 16000 Hz.
            Recognizer recognizer = new Recognizer(voskModel, 16000.0f);
            voskService = new SpeechService(recognizer, 16000.0f);
            voskService.startListening(this);

            currentState = State.IDLE;
            updateNotification("Listening for 'Marley'...");
            sendLog("Ready! Say 'Marley' to activate", "INFO");
            Log.i(TAG, "Vosk started");

        } catch (Exception e) {
            String msg = "Failed to start Vosk: " + e.getMessage();
            sendLog(msg, "ERROR");
            Log.e(TAG, msg);
        }
    }

    /**
     * Built once and reused. Transient focus is requested on each activation and abandoned in
     * returnToIdle and enterFollowUpMode. The listener only logs, so losing focus does not stop
     * listening.
     */
    private void setupAudioFocus() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(audioAttributes)
                .setOnAudioFocusChangeListener(focusChange -> {
                    Log.d(TAG, "Audio focus changed: " + focusChange);
                })
                .build();
    }

    @Override
    public void onPartialResult(String hypothesis) {
        // extractPartial lowercases the text, so "Marley" and "MARLEY" both match below.
        String text = extractPartial(hypothesis);

        if (currentState == State.IDLE) {
            // Wake word detection - check for "marley" in partial
            if (text.contains("marley")) {
                Log.d(TAG, "Wake word detected: " + text);
                onWakeWordDetected(false);
            }
        } else if (currentState == State.FOLLOW_UP) {
            // Follow-up mode - any speech activates listening
            if (!text.isEmpty() && text.length() > 2) {
                Log.d(TAG, "Follow-up speech detected: " + text);
                onWakeWordDetected(true);
            }
        } else if (currentState == State.LISTENING) {
            // Track silence - reset timer when we get new speech
            if (!text.isEmpty() && !text.equals(lastPartialResult)) {
                lastPartialResult = text;
                heardSpeech = true;
                // New speech detected, reset silence timer
                if (silenceTimeoutRunnable != null) {
                    handler.removeCallbacks(silenceTimeoutRunnable);
                }
                // A fresh runnable is posted after the old one is removed, so only one silence
                // check is pending.
                silenceTimeoutRunnable = this::onSilenceDetected;
                handler.postDelayed(silenceTimeoutRunnable, silenceTimeoutMs);
            }
        }
    }

    @Override
    public void onResult(String hypothesis) {
        // Not lowercased here; processTranscription lowercases before stripping the wake word.
        String text = extractText(hypothesis);
        Log.d(TAG, "Vosk result: " + text);

        // Results outside LISTENING are dropped, so text heard while IDLE or in FOLLOW_UP never
        // leaks into the next command.
        if (currentState == State.LISTENING && !text.isEmpty()) {
            // Keep the latest recognized text
            accumulatedText = text;
        }
    }

    @Override
    public void onFinalResult(String hypothesis) {
        String text = extractText(hypothesis);
        Log.d(TAG, "Vosk final: " + text);

        if (currentState == State.LISTENING && !text.isEmpty()) {
            // Use final result as the complete utterance
            accumulatedText = text;
        }
    }

    @Override
    public void onError(Exception e) {
        sendLog("Vosk error: " + e.getMessage(), "ERROR");
        Log.e(TAG, "Vosk error: " + e.getMessage());
    }

    @Override
    public void onTimeout() {}

    /**
     * Returns "" for malformed JSON or a missing key. Callers treat "" as no speech.
     */
    private String extractPartial(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            return obj.optString("partial", "").toLowerCase().trim();
        } catch (JSONException e) {
            return "";
        }
    }

    private String extractText(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            return obj.optString("text", "").trim();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Ignores calls while already LISTENING. clearTimeouts also cancels a pending follow-up
     * timeout, so the follow-up window cannot end the new session.
     */
    private void onWakeWordDetected(boolean isFollowUp) {
        if (currentState != State.IDLE && currentState != State.FOLLOW_UP) {
            return;
        }

        // Cancel timeouts
        clearTimeouts();

        currentState = State.LISTENING;
        updateNotification("Listening...");
        // The wake-word partial is cleared here, so the next partial that still says "marley"
        // counts as new speech. If nothing follows, the silence check keeps rearming until the 8 s
        // cap submits "marley", which strips to an empty command.
        lastPartialResult = "";
        accumulatedText = "";
        heardSpeech = false;

        // The returned focus result is not checked; listening proceeds either way.
        audioManager.requestAudioFocus(audioFocusRequest);

        Intent intent = new Intent(ACTION_LISTENING_STARTED);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        if (isFollowUp) {
            sendLog("Listening (follow-up)...", "INFO");
            // No beep for follow-up
        } else {
            sendLog("Listening...", "INFO");
            playBeep();
        }

        // Two timers race. Whichever fires first with usable text submits it, and
        // processTranscription clears the other.
        listeningTimeoutRunnable = this::onListeningTimeout;
        handler.postDelayed(listeningTimeoutRunnable, LISTENING_TIMEOUT_MS);

        silenceTimeoutRunnable = this::onSilenceDetected;
        handler.postDelayed(silenceTimeoutRunnable, silenceTimeoutMs);
    }

    private void playBeep() {
        // Runs on its own thread because it sleeps before release. The 200 ms sleep outlasts the
        // 150 ms tone, so the release does not cut it off.
        new Thread(() -> {
            try {
                ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
                toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                Thread.sleep(200);
                toneGen.release();
            } catch (Exception e) {
                Log.e(TAG, "Beep error: " + e.getMessage());
            }
        }).start();
    }

    private void playOffTone() {
        // Plays two tones in sequence, each sleep letting the previous tone finish before the next
        // starts or the generator is released.
        new Thread(() -> {
            try {
                ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
                toneGen.startTone(ToneGenerator.TONE_PROP_ACK, 100);
                Thread.sleep(120);
                toneGen.startTone(ToneGenerator.TONE_SUP_ERROR, 150);
                Thread.sleep(200);
                toneGen.release();
            } catch (Exception e) {
                Log.e(TAG, "Off tone error: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Prefers the last result over the last partial. If only the wake word was heard, it keeps
     * waiting after speech has been seen, and it gives up if nothing was ever heard.
     */
    private void onSilenceDetected() {
        if (currentState != State.LISTENING) return;

        // Use accumulated text or last partial if no final result
        String fullUtterance = !accumulatedText.isEmpty() ? accumulatedText : lastPartialResult;

        String cleaned = fullUtterance.toLowerCase().trim();
        // The pattern is anchored at the start. For example, "hey marley, what time is it" becomes
        // "what time is it", while "what time marley" is left unchanged.
        String withoutWakeWord = cleaned.replaceFirst("^(hey |ok |okay )?marley[,.]?\\s*", "").trim();

        if (!withoutWakeWord.isEmpty()) {
            processTranscription(fullUtterance);
        } else if (heardSpeech) {
            // We heard speech before but now it's all wake word / sound
            // Re-start the silence timer
            if (silenceTimeoutRunnable != null) {
                handler.removeCallbacks(silenceTimeoutRunnable);
            }
            silenceTimeoutRunnable = this::onSilenceDetected;
            handler.postDelayed(silenceTimeoutRunnable, silenceTimeoutMs);
        } else {
            sendLog("No speech detected", "INFO");
            returnToIdle();
        }
    }

    /**
     * Falls back from the result to the partial. If it submits only the wake word,
     * processTranscription strips it to nothing and returns to IDLE.
     */
    private void onListeningTimeout() {
        if (currentState != State.LISTENING) return;
        Log.d(TAG, "Listening timeout");

        // Use accumulated text
        if (!accumulatedText.isEmpty()) {
            processTranscription(accumulatedText);
        } else if (!lastPartialResult.isEmpty()) {
            processTranscription(lastPartialResult);
        } else {
            sendLog("Timeout - no speech", "INFO");
            returnToIdle();
        }
    }

    /**
     * Nulls each field after removal, so repeated calls are harmless.
     */
    private void clearTimeouts() {
        if (listeningTimeoutRunnable != null) {
            handler.removeCallbacks(listeningTimeoutRunnable);
            listeningTimeoutRunnable = null;
        }
        if (silenceTimeoutRunnable != null) {
            handler.removeCallbacks(silenceTimeoutRunnable);
            silenceTimeoutRunnable = null;
        }
        if (followUpTimeoutRunnable != null) {
            handler.removeCallbacks(followUpTimeoutRunnable);
            followUpTimeoutRunnable = null;
        }
    }

    /**
     * Pauses recognition so audio heard during speech is not processed, and stamps the start time
     * that onTtsStopped uses to tell a fresh stop from a stale one.
     */
    public void onTtsStarted() {
        Log.d(TAG, "TTS started - pausing recognition");
        lastTtsStartTime = System.currentTimeMillis();
        if (voskService != null) {
            voskService.setPause(true);
        }
        updateNotification("Marley speaking...");
    }

    /**
     * For example, with a submit at t=10000: a stop at t=11000 with the last start at t=5000 is
     * dropped; the same stop after a start at t=10500 enters follow-up; and a stop at t=12500 with
     * no new start passes because 2500 ≥ 2000.
     */
    public void onTtsStopped() {
        long elapsed = System.currentTimeMillis() - lastSubmitTime;
        Log.d(TAG, "TTS stopped callback received, currentState=" + currentState + ", timeSinceSubmit=" + elapsed + "ms");

        // A stop while LISTENING or FOLLOW_UP is ignored, so it cannot restart an active session
        // or the follow-up timer.
        if (currentState != State.IDLE) {
            Log.d(TAG, "Ignoring TTS stopped - not in IDLE state");
            return;
        }

        if (elapsed < TTS_CALLBACK_MIN_DELAY && lastTtsStartTime < lastSubmitTime) {
            Log.d(TAG, "Ignoring TTS stopped - too soon after submit (stale callback?)");
            return;
        }

        enterFollowUpMode();
    }

    /**
     * Works from any state, playing the off tone even when already IDLE. The recognizer's pause
     * state is left as it is.
     */
    private void onCancelListening() {
        Log.d(TAG, "Cancel listening requested");
        sendLog("Listening cancelled", "INFO");
        playOffTone();
        returnToIdle();
    }

    private void processTranscription(String text) {
        // Cleared first so neither the silence nor the cap timer fires again for an utterance
        // already sent.
        clearTimeouts();

        String cleaned = text.toLowerCase().trim();
        String withoutWakeWord = cleaned.replaceFirst("^(hey |ok |okay )?marley[,.]?\\s*", "").trim();

        if (withoutWakeWord.isEmpty()) {
            sendLog("Empty command", "INFO");
            returnToIdle();
            return;
        }

        sendLog("Submitting: " + withoutWakeWord, "INFO");
        Log.i(TAG, "Submitting to WebView: " + withoutWakeWord);

        lastSubmitTime = System.currentTimeMillis();

        // Paused before the broadcast, and it stays paused until enterFollowUpMode resumes it.
        if (voskService != null) {
            voskService.setPause(true);
        }

        Intent intent = new Intent(ACTION_SUBMIT_TEXT);
        intent.putExtra(EXTRA_TEXT, withoutWakeWord);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        Intent stoppedIntent = new Intent(ACTION_LISTENING_STOPPED);
        stoppedIntent.setPackage(getPackageName());
        sendBroadcast(stoppedIntent);

        // Set back to IDLE so the later TTS_STOPPED passes the state check in onTtsStopped.
        currentState = State.IDLE;
        updateNotification("Processing...");
    }

    /**
     * The resume runnable is not stored, so clearTimeouts cannot cancel it. It is guarded by the
     * state check instead and does nothing if the state has left FOLLOW_UP within 500 ms.
     */
    private void enterFollowUpMode() {
        clearTimeouts();

        currentState = State.FOLLOW_UP;
        updateNotification("Waiting for follow-up...");
        sendLog("Follow-up mode - listening...", "INFO");

        handler.postDelayed(() -> {
            if (currentState == State.FOLLOW_UP) {
                if (voskService != null) {
                    voskService.setPause(false);
                    Log.d(TAG, "Vosk resumed for follow-up");
                }

                Intent intent = new Intent(ACTION_LISTENING_STARTED);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        }, 500);

        if (audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }

        // When the follow-up timer expires, returnToIdle leaves the recognizer running, so
        // wake-word detection carries on.
        followUpTimeoutRunnable = () -> {
            sendLog("Follow-up timeout, returning to wake word mode", "INFO");
            playOffTone();
            returnToIdle();
        };
        handler.postDelayed(followUpTimeoutRunnable, followUpTimeoutMs);
    }

    /**
     * Always broadcasts LISTENING_STOPPED, even when already IDLE. It does not change the
     * recognizer's pause state.
     */
    private void returnToIdle() {
        clearTimeouts();

        Intent intent = new Intent(ACTION_LISTENING_STOPPED);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        currentState = State.IDLE;
        updateNotification("Listening for 'Marley'...");
        lastPartialResult = "";
        accumulatedText = "";
        heardSpeech = false;

        if (audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
    }

    /**
     * Low importance, so status updates appear without sound.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Voice Assistant",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Marley voice assistant status");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Rebuilt on every update. Tapping opens MainActivity, and the Kill action delivers
     * ACTION_KILL to onStartCommand; request codes 0 and 2 keep the two PendingIntents apart.
     */
    private Notification createNotification(String status) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Marley Voice")
                .setContentText(status)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentIntent(pendingIntent)
                .setOngoing(true);

        Intent killIntent = new Intent(this, VoiceService.class);
        killIntent.setAction(ACTION_KILL);
        PendingIntent killPendingIntent = PendingIntent.getService(this, 2,
                killIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(android.R.drawable.ic_delete, "Kill", killPendingIntent);

        return builder.build();
    }

    /**
     * Posting under the same NOTIFICATION_ID replaces the foreground notification rather than
     * adding a new one.
     */
    private void updateNotification(String status) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, createNotification(status));
        }
    }

    /**
     * START_STICKY lets the system recreate the service if its process is killed. After stopSelf
     * from the Kill action, onDestroy runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_KILL.equals(intent.getAction())) {
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set first, so a model load still running on the worker thread is closed in startVosk
        // instead of started.
        destroyed = true;
        clearTimeouts();

        if (ttsReceiver != null) {
            try {
                unregisterReceiver(ttsReceiver);
            } catch (Exception e) {}
        }

        // Audio capture is stopped and shut down before the model it uses is closed.
        if (voskService != null) {
            voskService.stop();
            voskService.shutdown();
        }
        if (voskModel != null) {
            voskModel.close();
            voskModel = null;
        }
        Log.i(TAG, "VoiceService destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
