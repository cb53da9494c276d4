// Stands in for com.sprylab.android.widget.TextureVideoView: a TextureView that plays through
// android.media.MediaPlayer, with only the members the player calls (start, pause, stopPlayback).
// No caller gives it a source, so its player stays idle: start and pause act only once prepared.
package com.sprylab.android.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

public class TextureVideoView extends TextureView {

    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private boolean mPrepared;
    private Surface mSurface;

    public TextureVideoView(Context context) {
        super(context);
        mMediaPlayer.setOnPreparedListener(mp -> mPrepared = true);
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                mSurface = new Surface(texture);
                if (mMediaPlayer != null) {
                    mMediaPlayer.setSurface(mSurface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                // The player scales to the view; nothing to change.
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setSurface(null);
                }
                mSurface.release();
                mSurface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                // A new frame is shown by the TextureView itself.
            }
        });
    }

    public void start() {
        if (mMediaPlayer != null && mPrepared) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        if (mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    /** Stops playing and releases the player; the view cannot play again afterwards. */
    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPrepared = false;
        }
    }
}
