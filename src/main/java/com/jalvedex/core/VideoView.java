/*
 * A SurfaceView that plays media through a MediaPlayer and offers the MediaController playback
 * interface. Playback needs both a source (a URI or a CachedFile) and a surface. openVideo returns
 * early until both exist, and SurfaceCallback runs it again once the surface is created. Because
 * preparation is asynchronous, start and seekTo only record startRequested and seekPosition while
 * unprepared, and VideoPreparedListener applies them later.
 */
package com.jalvedex.core;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import java.io.IOException;

public final class VideoView extends SurfaceView implements
        MediaController.MediaPlayerControl {
    private Context mContext;
    private Uri uri;
    /**
     * Used only when uri is null, since openVideo prefers the URI.
     */
    private CachedFile mediaSource = null;

    int videoWidth;
    int videoHeight;
    /**
     * Position in milliseconds to resume from; zero means none, so a requested seek to 0 is never
     * replayed.
     */
    int seekPosition;

    MediaPlayer mediaPlayer = null;
    MediaPlayer.OnPreparedListener preparedListener;
    SurfaceHolder surfaceHolder = null;
    /**
     * Set when start is called before the player can start; cleared by a direct start, by pause,
     * or by a new URI.
     */
    boolean startRequested;
    boolean prepared;
    /**
     * Set and cleared by SurfaceCallback as the surface is created and destroyed.
     */
    boolean surfaceReady;

    private MediaPlayer.OnPreparedListener internalPreparedListener = new VideoPreparedListener(
            this);

    private SurfaceHolder.Callback surfaceCallback = new SurfaceCallback(this);

    public VideoView(Context context) {
        super(context);
        initPVideoView(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPVideoView(context);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPVideoView(context);
    }

    private void initPVideoView(Context context) {
        this.mContext = context;
        videoHeight = 0;
        videoWidth = 0;

        this.seekPosition = 0;
        getHolder().addCallback(surfaceCallback);
        // Push buffers are a legacy surface type that older Android versions need for video and
        // newer ones set automatically.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    final void openVideo() {
        if (uri == null && mediaSource == null)
            return;

        if (surfaceHolder == null)
            return;

        // Ask the music service to pause its playback before the video starts
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        mContext.sendBroadcast(i);

        // Any earlier player is reset and released before a new one is built, so only one player
        // holds the surface.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(internalPreparedListener);
            // prepared stays false until VideoPreparedListener runs, so start and seekTo calls
            // made meanwhile are recorded rather than sent to the player.
            prepared = false;

            if (uri != null)
                mediaPlayer.setDataSource(mContext, uri);
            else
                mediaSource.setMediaDataSource(mediaPlayer);

            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.prepareAsync();
        } catch (IOException ex) {
            Log.w("VideoView", "Unable to open content: " + uri, ex);
        } catch (IllegalArgumentException ex) {
            Log.w("VideoView", "Unable to open content: " + uri, ex);
        }
    }

    final public boolean canPause() {
        return true;
    }

    final public boolean canSeekBackward() {
        return false;
    }

    final public boolean canSeekForward() {
        return false;
    }

    /**
     * Detaches the surface and releases the player; a later openVideo returns early until
     * surfaceCreated supplies a new holder.
     */
    final public void destroy() {
        surfaceHolder = null;

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    final public int getAudioSessionId() {
        return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
    }

    final public int getBufferPercentage() {
        return 0;
    }

    final public int getCurrentPosition() {
        return 0;
    }

    final public int getDuration() {
        return 0;
    }

    final public boolean isPlaying() {
        return mediaPlayer != null && prepared ? mediaPlayer.isPlaying()
                : false;
    }

    final public void pause() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // Saving the position means a later surfaceChanged will seek there and start playback
            // again.
            seekPosition = mediaPlayer.getCurrentPosition();
        }
    
        startRequested = false;
    }

    /**
     * Before preparation the position is stored for VideoPreparedListener; after it, seekPosition
     * is left unchanged.
     */
    final public void seekTo(int msec) {
        if (mediaPlayer != null && prepared)
            mediaPlayer.seekTo(msec);
        else
            seekPosition = msec;
    }

    final public void setOnPreparedListener(
            MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    final public void setVideoFD(CachedFile mediaSource) {
        this.mediaSource = mediaSource;
    }

    final public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    final public void setVideoURI(Uri uri) {
        this.uri = uri;
        // A new source drops any pending start and seek so they do not carry over to other
        // content.
        startRequested = false;
        seekPosition = 0;

        openVideo();
        requestLayout();
        invalidate();
    }

    final public void start() {
        // All three conditions must hold to start at once; otherwise the request waits for
        // VideoPreparedListener, which checks only startRequested.
        if (mediaPlayer != null && prepared && surfaceReady) {
            mediaPlayer.start();

            startRequested = false;
        } else {
            startRequested = true;
        }
    }

    final public void stop() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            // A stopped MediaPlayer must be prepared again before it can start; until
            // VideoPreparedListener runs, start and seek are kept for it.
            prepared = false;
            mediaPlayer.prepareAsync();
        }
    }
}
