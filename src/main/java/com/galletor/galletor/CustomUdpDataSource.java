package com.galletor.galletor;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.UdpDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A DataSource that reads udp:// URLs (IPTV streams) through ExoPlayer's UdpDataSource and every
 * other URL through the base source. While a UDP stream is open, a Wi-Fi multicast lock is held,
 * since Android drops multicast packets on Wi-Fi otherwise.
 */
public final class CustomUdpDataSource implements DataSource {

    private final Context context;
    private final DataSource baseDataSource;
    private final List<TransferListener> transferListeners = new ArrayList<>();

    private UdpDataSource udpDataSource;
    private DataSource dataSource;
    private WifiManager.MulticastLock multicastLock;

    public CustomUdpDataSource(Context context, DataSource baseDataSource) {
        this.context = context.getApplicationContext();
        this.baseDataSource = baseDataSource;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        baseDataSource.addTransferListener(transferListener);
        transferListeners.add(transferListener);
        if (udpDataSource != null) {
            udpDataSource.addTransferListener(transferListener);
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        if (scheme != null && scheme.equalsIgnoreCase("udp")) {
            if (udpDataSource == null) {
                udpDataSource = new UdpDataSource();
                for (TransferListener listener : transferListeners) {
                    udpDataSource.addTransferListener(listener);
                }
            }
            acquireMulticastLock();
            dataSource = udpDataSource;
        } else {
            dataSource = baseDataSource;
        }
        return dataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return dataSource.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return dataSource == null ? null : dataSource.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return dataSource == null ? Collections.<String, List<String>>emptyMap() : dataSource.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        try {
            if (dataSource != null) {
                dataSource.close();
            }
        } finally {
            dataSource = null;
            releaseMulticastLock();
        }
    }

    private void acquireMulticastLock() {
        if (multicastLock == null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return; // no Wi-Fi on this device, so nothing filters multicast
            }
            multicastLock = wifiManager.createMulticastLock("CustomUdpDataSource");
            multicastLock.setReferenceCounted(false);
        }
        multicastLock.acquire();
    }

    private void releaseMulticastLock() {
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }
}
