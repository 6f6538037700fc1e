/*
 * The view reads this mutable field again on each draw, not only once.
 */
package com.ixtavio.mobad.template.cmn;

/**
 * Playback state of an ad, handed to ShimmerView.setListener by its caller: 0 halts the animation,
 * 1 sets it running.
 */
public class PlaybackState {

    public int state;
}
