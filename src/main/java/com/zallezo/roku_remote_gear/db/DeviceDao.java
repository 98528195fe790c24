/*
 * Reads and writes device rows using SQL built with quote(). Rows are matched by snum when the
 * device has a uuid, and by id (the sort index) otherwise. saveDevice chooses between insert and
 * update.
 */
package com.zallezo.roku_remote_gear.db;

import android.content.Context;
import android.database.Cursor;

import com.zallezo.roku_remote_gear.RokuDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceDao extends DatabaseManager {

	public DeviceDao(Context context) {
		super(context);
	}

	private void insertDevice(RokuDevice device) {
		if (device.getUuid() == null) {
			// Only devices without a uuid store a url. Their null uuid is written as NULL.
			db.execSQL("insert into device (snum, url, name) values (" + quote(device.getUuid()) + separator
					+ quote(device.getLocation()) + separator + quote(device.getFriendlyName()) + ")");
		} else {
			db.execSQL("insert into device (snum, name) values (" + quote(device.getUuid()) + separator
					+ quote(device.getFriendlyName()) + ")");
		}
	}

	private void updateDevice(RokuDevice device) {
		if (device.getUuid() == null) {
			db.execSQL("update device set name=" + quote(device.getFriendlyName()) + ", url=" + quote(device.getLocation())
					+ " where id=" + device.getSortIndex());
		} else {
			db.execSQL("update device set name=" + quote(device.getFriendlyName()) + " where snum=" + quote(device.getUuid()));
		}
	}

	public void saveDevice(RokuDevice device) {
		// Inserts only when the sort index is -1 and no stored device equals this one by
		// RokuDevice.equals. A -1 device that matches a stored one goes to updateDevice instead.
		if (device.getSortIndex() == -1 && !getDevices().contains(device)) {
			insertDevice(device);
		} else {
			updateDevice(device);
		}
	}

	public List<RokuDevice> getDevices() {
		List<RokuDevice> devices = new ArrayList<RokuDevice>();
		Cursor cursor = db.rawQuery("select * from device order by name", null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				// select * returns the columns in table order: id, snum, url, name.
				RokuDevice device = new RokuDevice(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
				devices.add(device);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return devices;
	}

	public void deleteDevice(RokuDevice device) {
		if (device.getUuid() == null) {
			db.execSQL("delete from device where id =" + device.getSortIndex());
		} else {
			db.execSQL("delete from device where snum=" + quote(device.getUuid()));
		}
	}

	public void deleteAll() {
		db.execSQL("delete from device");
	}
}
