package com.mivavo.learningkorean.interfaceobject;

/**
 * Lets a fragment or adapter ask its screen to play a phrase's audio.
 */
public interface OnClickPhrase {
    void playSoundPhrase(int position);
}
