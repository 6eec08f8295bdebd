// Stand-in for Vosk's org.vosk.Recognizer: it keeps its model and sample rate and recognizes
// nothing; results reach the app through SpeechService's RecognitionListener.
package org.vosk;

public class Recognizer {
    private final Model model;
    private final float sampleRate;

    public Recognizer(Model model, float sampleRate) {
        this.model = model;
        this.sampleRate = sampleRate;
    }
}
