package com.mivavo.learningkorean.voice;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Drives the speaker button (the frame the screen gives): its colour, sliding up while listening
 * and back, and a light circle inside it that grows with the sound level.
 */
public class Speaker {
    private View frame;
    private View circle;
    private boolean voicing = false;

    public Speaker(Context context, View frame) {
        this.frame = frame;
        circle = new View(context);
        circle.setBackground(oval(0x66ffffff));
        // Behind whatever the frame already holds (its icon).
        if (frame instanceof ViewGroup) {
            ((ViewGroup) frame).addView(circle, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        update(-2);
    }

    public void setColorDefault(int color) {
        frame.setBackground(oval(color));
    }

    private static GradientDrawable oval(int color) {
        GradientDrawable oval = new GradientDrawable();
        oval.setShape(GradientDrawable.OVAL);
        oval.setColor(color);
        return oval;
    }

    public void show() {
        frame.setVisibility(View.VISIBLE);
        frame.setAlpha(0);
        frame.animate().alpha(1).setDuration(300);
    }

    public void moveUp(long duration) {
        frame.animate().translationY(-frame.getHeight()).setDuration(duration);
    }

    public void moveDown(long duration) {
        frame.animate().translationY(0).setDuration(duration);
    }

    /**
     * Fades the speaker out as it goes back down, then shows it again at rest for the next phrase.
     */
    public void hideAnimation(final long duration) {
        frame.animate().alpha(0).translationY(0).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                frame.animate().alpha(1).setDuration(duration);
            }
        });
    }

    /**
     * Sound level in dB, -2 (silence) to 10 (loud), shown as the circle's size.
     */
    public void update(double level) {
        float scale = (float) Math.max(0, Math.min(1, (level + 2) / 12));
        circle.animate().scaleX(scale).scaleY(scale).setDuration(100);
    }

    public void stop() {
        voicing = false;
        update(-2);
    }

    public boolean isVoicing() {
        return voicing;
    }

    public void setVoicing(boolean voicing) {
        this.voicing = voicing;
    }
}
