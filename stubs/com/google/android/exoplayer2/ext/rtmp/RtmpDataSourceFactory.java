// Stands in for ExoPlayer's RTMP extension (RtmpDataSourceFactory, ExoPlayer 2.14.2 API). RTMP
// needs a native library that nothing serves here, so every source it makes fails to open with
// an IOException naming the URL, and the player reports its usual error.
package com.google.android.exoplayer2.ext.rtmp;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

public final class RtmpDataSourceFactory implements DataSource.Factory {

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            @Override
            public void addTransferListener(TransferListener transferListener) {
                // Nothing is ever transferred.
            }

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                throw new IOException("RTMP playback is not available: " + dataSpec.uri);
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                throw new IOException("RTMP source is not open");
            }

            @Override
            public Uri getUri() {
                return null;
            }

            @Override
            public void close() {
            }
        };
    }
}
