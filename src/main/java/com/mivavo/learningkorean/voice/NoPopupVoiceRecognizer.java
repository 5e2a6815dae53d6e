package com.mivavo.learningkorean.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.mivavo.learningkorean.common.Def;

import java.util.ArrayList;

/**
 * Listens with SpeechRecognizer directly, without the system dialog, and scores what it hears
 * against the expected text. Create it on the main thread; it is reused for every listen.
 */
public class NoPopupVoiceRecognizer extends BaseVoiceRecognizer implements RecognitionListener {
    private SpeechRecognizer recognizer;
    private String expected = "";

    public NoPopupVoiceRecognizer(Activity activity, VoiceRecognitionListener listener) {
        super(activity, listener);
        recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
        recognizer.setRecognitionListener(this);
    }

    public void listen(String expected) {
        this.expected = expected;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Def.LANG_CODE_LEARNING);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        // A listen while a session runs (a retry, a second tap) replaces that session.
        recognizer.cancel();
        recognizer.startListening(intent);
    }

    public void stop() {
        recognizer.stopListening();
        recognizer.cancel();
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        // The user may speak from here: the screens mark the speaker as voicing and arm their
        // check that sound levels arrive.
        listener.onStartOfSpeech();
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        listener.onSpeeching(rmsdB);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int error) {
        listener.onErrorOfSpeech(getErrorMessage(error));
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (texts == null || texts.isEmpty()) {
            listener.onErrorOfSpeech(getErrorMessage(SpeechRecognizer.ERROR_NO_MATCH));
            return;
        }
        double best = -1;
        String bestText = "";
        for (String text : texts) {
            double score = similarity(expected, text);
            if (score > best) {
                best = score;
                bestText = text;
            }
        }
        listener.onResultOfSpeech(best, bestText);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    private static String getErrorMessage(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "Audio recording error";
            case SpeechRecognizer.ERROR_CLIENT:
                return "Client side error";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "No permission to record audio";
            case SpeechRecognizer.ERROR_NETWORK:
                return "Network error";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "Network timeout";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "No match";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "Recognition service busy";
            case SpeechRecognizer.ERROR_SERVER:
                return "Error from server";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "No speech input";
            default:
                return "Speech not recognised";
        }
    }
}
