/*
 * Stand-in for the Samsung accessory SDK's agent service (the watch link, a device). No watch is
 * here: finding peers logs the search under the agent's name and reports that none was found. Accepting a watch's request, or requesting a
 * connection, creates the agent's socket class and reports success.
 */
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.util.Log;

public abstract class SAAgent extends Service {

    public static final int PEER_AGENT_FOUND = 0;
    public static final int FINDPEER_DEVICE_NOT_CONNECTED = 1;
    public static final int CONNECTION_SUCCESS = 0;
    public static final int CONNECTION_FAILURE_NETWORK = 2;

    private final String name;
    private final Class<? extends SASocket> socketClass;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        this.name = name;
        this.socketClass = socketClass;
    }

    protected void findPeerAgents() {
        Log.i(name, "finding watches: none is connected");
        onFindPeerAgentsResponse(null, FINDPEER_DEVICE_NOT_CONNECTED);
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        connect(peerAgent);
    }

    protected void requestServiceConnection(SAPeerAgent peerAgent) {
        connect(peerAgent);
    }

    private void connect(SAPeerAgent peerAgent) {
        try {
            onServiceConnectionResponse(peerAgent, socketClass.newInstance(), CONNECTION_SUCCESS);
        } catch (ReflectiveOperationException e) {
            onError(peerAgent, e.toString(), CONNECTION_FAILURE_NETWORK);
        }
    }

    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        acceptServiceConnectionRequest(peerAgent);
    }

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
    }

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        Log.e(name, errorMessage);
    }
}
