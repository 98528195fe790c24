package com.zallezo.roku_remote_gear.acts;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zallezo.roku_remote_gear.RokuDevice;

import java.util.List;

/**
 * Shows the devices of app.rokus, one row each with the device's name. App keeps it as
 * deviceAdapter so that a refresh can notify it.
 */
public class DeviceAdapter extends ArrayAdapter<RokuDevice> {

	public DeviceAdapter(Context context, int resource, List<RokuDevice> devices) {
		super(context, resource, devices);
	}
}
