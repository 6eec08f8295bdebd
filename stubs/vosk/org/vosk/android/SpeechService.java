// Stand-in for Vosk's org.vosk.android.SpeechService: there is no microphone here, so it records
// no audio; it keeps its listener and paused state, and results reach the listener's methods
// from whoever calls them.
package org.vosk.android;

import org.vosk.Recognizer;

public class SpeechService {
    private RecognitionListener listener;
    private boolean paused;

    public SpeechService(Recognizer recognizer, float sampleRate) {
    }

    public boolean startListening(RecognitionListener listener) {
        if (this.listener != null) {
            return false;
        }
        this.listener = listener;
        return true;
    }

    public void setPause(boolean paused) {
        this.paused = paused;
    }

    public boolean stop() {
        boolean wasListening = listener != null;
        listener = null;
        return wasListening;
    }

    public void shutdown() {
        stop();
    }
}
