/*
 * Adapts SeekBar's three-callback listener to a single ValueChangedListener, dropping the touch
 * start and stop callbacks.
 */
package com.dalretra.chhathpuja.music.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * The player's seek slider, in seconds. setValue moves it without telling the listener, so only
 * the user's own moves reach onValueChanged.
 */
public class Slider extends AppCompatSeekBar {

    public interface ValueChangedListener {
        void onValueChanged(int value);
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(int value) {
        setProgress(value);
    }

    /**
     * SeekBar holds one change listener, so each call replaces the last. setProgress still fires
     * onProgressChanged, but with fromUser false, which the check below drops.
     */
    public void setOnValueChangedListener(final ValueChangedListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Drags and key presses by the user arrive with fromUser true and are passed on
                // with the new progress.
                if (fromUser) {
                    listener.onValueChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
