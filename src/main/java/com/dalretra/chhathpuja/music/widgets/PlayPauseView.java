/*
 * A two-state image button whose icon the caller switches with setPlayingState or setPausedState;
 * it keeps no state of its own.
 */
package com.dalretra.chhathpuja.music.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.devotional.bhaktisongs.R;

/**
 * The player's play/pause button: it shows the pause icon while playing and the play icon while
 * paused.
 */
public class PlayPauseView extends AppCompatImageView {

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A new view shows the play icon until told otherwise.
        setPausedState();
    }

    public void setPlayingState() {
        setImageResource(R.drawable.apollo_holo_dark_pause);
    }

    public void setPausedState() {
        setImageResource(R.drawable.apollo_holo_dark_play);
    }
}
