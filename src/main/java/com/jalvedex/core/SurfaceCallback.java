/*
 * Ties a VideoView to its surface lifecycle. Creation records the holder, opens the video and
 * requests a redraw. Destruction clears the ready flag. A size change resumes playback at a saved
 * position once the player is prepared.
 */
package com.jalvedex.core;

import android.view.SurfaceHolder;

final class SurfaceCallback implements SurfaceHolder.Callback {
    private VideoView videoView;

    SurfaceCallback(VideoView that) {
        videoView = that;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        // A zero position means nothing was saved, so no seek or start happens.
        if (videoView.prepared && videoView.seekPosition != 0) {
            videoView.mediaPlayer.seekTo(videoView.seekPosition);
            videoView.mediaPlayer.start();
        }

    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        videoView.surfaceReady = true;
        videoView.surfaceHolder = holder;
        Logger.w("the surface created");
        videoView.openVideo();
        videoView.requestLayout();
        videoView.invalidate();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        videoView.surfaceReady = false;
    }
}
