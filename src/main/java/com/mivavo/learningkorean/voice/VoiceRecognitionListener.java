package com.mivavo.learningkorean.voice;

/**
 * Reports of a recognizer's listening session, on the main thread.
 */
public interface VoiceRecognitionListener {
    void onStartOfSpeech();

    /** Sound level in dB, as the recognizer gives it (about -2 to 10). */
    void onSpeeching(double level);

    /** score: best similarity (0 to 1) of the heard texts to the expected one; result: that text. */
    void onResultOfSpeech(double score, String result);

    void onErrorOfSpeech(String error);
}
