/*
 * Stand-in for the Samsung accessory SDK's socket to a watch (the watch link, a device). The
 * watch's side calls onReceive and onServiceConnectionLost; send logs what would go to the
 * watch, under the socket's tag, as "channel: text", so that a run can read it.
 */
package com.samsung.android.sdk.accessory;

import android.util.Log;

import java.io.IOException;

public abstract class SASocket {

    private final String tag;

    protected SASocket(String tag) {
        this.tag = tag;
    }

    public void send(int channelId, byte[] data) throws IOException {
        Log.i(tag, channelId + ": " + new String(data));
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
