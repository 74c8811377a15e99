/*
 * Completes the VideoView's asynchronous prepare. It marks the view prepared, notifies the user's
 * listener, sizes the surface to the video, and then applies any pending seek and start request.
 */
package com.jalvedex.core;

import android.media.MediaPlayer;
import android.util.Log;

final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    private VideoView videoView;

    VideoPreparedListener(VideoView that) {
        this.videoView = that;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        videoView.prepared = true;

        // The user listener runs before the size fields are updated, so it still sees the previous
        // dimensions.
        if (videoView.preparedListener != null)
            videoView.preparedListener.onPrepared(videoView.mediaPlayer);

        videoView.videoWidth = mediaPlayer.getVideoWidth();
        videoView.videoHeight = mediaPlayer.getVideoHeight();

        // A zero width or height, as with content that has no video track, skips surface sizing
        // and the pending seek but still honours a start request.
        if (videoView.videoWidth != 0 && videoView.videoHeight != 0) {
            videoView.getHolder().setFixedSize(videoView.videoWidth,
                    videoView.videoHeight);

            if (videoView.seekPosition != 0)
                videoView.mediaPlayer.seekTo(videoView.seekPosition);

            if (videoView.startRequested)
                videoView.mediaPlayer.start();
        } else {
            Log.d("VideoView",
                    "Couldn't get video size after prepare(): "
                            + videoView.videoWidth + "/" + videoView.videoHeight);

            if (videoView.startRequested)
                videoView.mediaPlayer.start();
        }
    }
}
