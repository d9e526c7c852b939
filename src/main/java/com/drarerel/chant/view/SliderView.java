/*
 * Seek bar fixed to a 0 to 1000 range whose listener reports only user moves, so positions the app
 * pushes in with setValue never come back as seeks. It also tints the progress and the thumb in
 * one color.
 */
package com.drarerel.chant.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The progress slider, from 0 to 1000. The listener hears the user's moves, not setValue.
 */
public class SliderView extends SeekBar {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With max 1000, SeekBar's key step becomes a twentieth of it, 50, which is the step the
        // activity test presses.
        setMax(1000);
    }

    public void setProcessColor(int color) {
        setProgressTintList(ColorStateList.valueOf(color));
        setThumbTintList(ColorStateList.valueOf(color));
    }

    public void setValue(int value) {
        setProgress(value);
    }

    public void setOnValueChangedListener(final OnValueChangedListener listener) {
        // This replaces any listener set before, since only one is kept.
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
