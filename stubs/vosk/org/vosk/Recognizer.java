// Stand-in for Vosk's org.vosk.Recognizer: it recognizes nothing; results reach the app
// through SpeechService's RecognitionListener.
package org.vosk;

public class Recognizer {
    public Recognizer(Model model, float sampleRate) {
    }
}
