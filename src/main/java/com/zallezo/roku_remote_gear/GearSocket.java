/*
 * SASocket subclass that the accessory SDK creates for each watch connection. It forwards received
 * bytes and connection loss to the GearProviderService given through setService, which must be set
 * before any data arrives.
 */
package com.zallezo.roku_remote_gear;

import com.samsung.android.sdk.accessory.SASocket;

public class GearSocket extends SASocket {

	private GearProviderService service = null;

    public GearSocket() {
		super(GearSocket.class.getName());
    }

	public void setService(GearProviderService service) {
		this.service = service;
	}

	@Override
    public void onError(int channelId, String errorString, int error) {
	}
   
    @Override
    public void onReceive(int channelId, byte[] data) {
		service.handleWatchMessage(data);
    }
   
    @Override
    protected void onServiceConnectionLost(int reason) {
		service.onSocketLost(reason);
	}
}
