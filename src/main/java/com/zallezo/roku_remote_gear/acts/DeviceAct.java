/*
 * Lists the Roku devices held in the shared App state and lets the user pick, refresh, add, edit
 * or delete them. All database work and the connection test run in AsyncTasks. DeleteAllTask
 * always starts a RefreshTask when it finishes, and the single-delete and save tasks do so only on
 * success. RefreshTask runs RokuFinder.mergeRokus in the background and then redraws the shared
 * adapter. That adapter lives on App: onCreate creates it and onDestroy clears it, so late tasks
 * must check it first.
 */
package com.zallezo.roku_remote_gear.acts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zallezo.roku_remote_gear.App;
import com.zallezo.roku_remote_gear.AppHelper;
import com.zallezo.roku_remote_gear.R;
import com.zallezo.roku_remote_gear.RokuDevice;
import com.zallezo.roku_remote_gear.RokuFinder;
import com.zallezo.roku_remote_gear.db.DeviceDao;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class DeviceAct extends AppCompatActivity {

	private ListView deviceList;
	/**
	 * The add/edit dialog shown last, kept so that a successful save or onPause can dismiss it.
	 */
	private AlertDialog dialog;
	private App app;

	private AppHelper dialogHelper = new AppHelper();

	/**
	 * Wipes the device table off the UI thread and then refreshes. The refresh runs even when the
	 * delete threw, because errors here are only logged.
	 */
	private class DeleteAllTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				DeviceDao dao = new DeviceDao(DeviceAct.this);
				dao.open();
				dao.deleteAll();
				dao.close();
			} catch (Exception e) {
				Log.e("REMOTE_GEAR", "DeviceAct.DeleteAllTask", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			new RefreshTask().execute();
		}
	}

	/**
	 * Deletes one device. It returns false if any DAO step throws, so onPostExecute shows an error
	 * toast instead of refreshing.
	 */
	private class DeleteDeviceTask extends AsyncTask<RokuDevice, Void, Boolean> {

		@Override
		protected Boolean doInBackground(RokuDevice... params) {
			boolean deleted = true;
			try {
				DeviceDao dao = new DeviceDao(DeviceAct.this);
				dao.open();
				dao.deleteDevice(params[0]);
				dao.close();
			} catch (Exception e) {
				Log.e("REMOTE_GEAR", "DeviceAct.DeleteDeviceTask", e);
				deleted = false;
			}
			return deleted;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				new RefreshTask().execute();
			} else {
				Toast.makeText(DeviceAct.this, R.string.error_del_device, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Shows a progress dialog and merges devices in the background. It then redraws the list and
	 * toasts the size of app.rokus; for example, three entries format roku_devices_toast with 3.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog;

		@Override
		protected Void doInBackground(Void... params) {
			new RokuFinder().mergeRokus(DeviceAct.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The adapter is gone when the screen was destroyed while the refresh ran.
			if (app.deviceAdapter != null) {
				app.deviceAdapter.notifyDataSetChanged();
			}
			dialogHelper.dismissDialog(progressDialog);
			Toast.makeText(
					DeviceAct.this,
					getResources().getString(R.string.roku_devices_toast, app.rokus.size()),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = dialogHelper.showProgressDialog(DeviceAct.this, null, DeviceAct.this.getString(R.string.refresh_rokus));
		}
	}

	/**
	 * Stores a device only after it answers: a GET to its URL plus query/apps must return HTTP 200
	 * within a 3000 ms connection timeout. Any other status or any exception yields false, and
	 * nothing is saved.
	 */
	private class TestAndSaveTask extends AsyncTask<RokuDevice, Void, Boolean> {

		private ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(RokuDevice... params) {
			boolean saved;
			try {
				// The path is appended directly, so the request URL relies on getUrl() ending in a
				// slash.
				String url = params[0].getUrl() + "query/apps";
				HttpGet request = new HttpGet(url);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(client.getParams(), 3000);
				int status = client.execute(request).getStatusLine().getStatusCode();
				client.getConnectionManager().shutdown();
				if (status == 200) {
					DeviceDao dao = new DeviceDao(DeviceAct.this);
					dao.open();
					dao.saveDevice(params[0]);
					dao.close();
					saved = true;
				} else {
					saved = false;
				}
			} catch (Exception e) {
				Log.e("REMOTE_GEAR", "DeviceAct.TestAndSaveTask", e);
				saved = false;
			}
			return saved;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialogHelper.dismissDialog(progressDialog);
			// On success both dialogs close and the list reloads. On failure the edit dialog stays
			// open so the entry can be corrected.
			if (result) {
				dialogHelper.dismissDialog(dialog);
				new RefreshTask().execute();
			} else {
				Toast.makeText(DeviceAct.this, R.string.error_connect, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = dialogHelper.showProgressDialog(DeviceAct.this, null, DeviceAct.this.getString(R.string.test_con));
		}
	}

	/**
	 * Used for both add and edit. A device with a uuid can only be renamed, with its address label
	 * and field hidden. The title is add_device while the friendly name is null.
	 */
	private void showDeviceDialog(final RokuDevice device) {
		View view = LayoutInflater.from(DeviceAct.this).inflate(R.layout.dev_edit_lyt, null);
		final EditText name = (EditText) view.findViewById(R.id.edtDevName);
		final EditText address = (EditText) view.findViewById(R.id.edtDevAdrs);
		view.findViewById(R.id.txtDevAdrs).setVisibility(device.getUuid() != null ? View.GONE : View.VISIBLE);
		address.setVisibility(device.getUuid() != null ? View.GONE : View.VISIBLE);
		dialog = new AlertDialog.Builder(DeviceAct.this)
				.setView(view)
				.setPositiveButton(R.string.save, null)
				.setNegativeButton(android.R.string.cancel, null)
				.setTitle(device.getFriendlyName() == null ? R.string.add_device : R.string.edit_device).create();
		// The save listener is set after the dialog is shown, because a listener passed to
		// setPositiveButton would dismiss the dialog on every tap. This way, invalid input only
		// shows a toast and the dialog stays open.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface arg0) {
				name.setText(device.getFriendlyName());
				address.setText(device.getHost());
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String devName = name.getText().toString().trim();
						String devAdrs = address.getText().toString().trim();
						// Both fields are trimmed first, so input of only spaces counts as empty.
						// The name is checked before the address.
						if (devName.length() == 0) {
							Toast.makeText(DeviceAct.this, R.string.enter_valid_name, Toast.LENGTH_LONG).show();
						} else if (devAdrs.length() == 0) {
							Toast.makeText(DeviceAct.this, R.string.enter_valid_ipadrs, Toast.LENGTH_LONG).show();
						} else {
							device.setFriendlyName(devName);
							if (device.getUuid() == null) {
								device.setLocation(devAdrs);
							}
							// The device is renamed in place before the connection test, so the
							// object keeps the new name even if the save fails.
							new TestAndSaveTask().execute(device);
						}
					}
				});
			}
		});
		dialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.app = (App) getApplication();
		this.setContentView(R.layout.dev_act);

		// The adapter wraps the shared app.rokus list and is stored on App, so background
		// refreshes and this screen work on the same data.
		app.deviceAdapter = new DeviceAdapter(this, R.layout.dev_list_itm, app.rokus);
		deviceList = (ListView) findViewById(R.id.devList);
		deviceList.setEmptyView(findViewById(R.id.devStatus));
		deviceList.setAdapter(app.deviceAdapter);
		// Tapping a device makes it the one the keys go to, then returns to the remote screen.
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// commit writes the selection synchronously, before finish closes the screen.
				RokuDevice device = app.rokus.get(position);
				PreferenceManager.getDefaultSharedPreferences(DeviceAct.this).edit()
						.putString("SEL_DEV_NAME", device.getFriendlyName()).putString("", device.getHost()).commit();
				finish();
			}
		});

		registerForContextMenu(deviceList);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.devList) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle(R.string.device);
			this.getMenuInflater().inflate(R.menu.ctx_dev_menu, menu);
			int position = info.position;
			// For a device with a uuid, the second and third entries of ctx_dev_menu are hidden.
			if (app.rokus.get(position).getUuid() != null) {
				menu.getItem(1).setVisible(false);
				menu.getItem(2).setVisible(false);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.devices_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the null check in RefreshTask.onPostExecute.
		app.deviceAdapter = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The edit dialog does not outlive a pause, and any text typed into it is discarded.
		dialogHelper.dismissDialog(dialog);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;
		// Positions index app.rokus directly, which relies on the adapter showing that list in the
		// same order.
		switch (item.getItemId()) {
		case R.id.mnuEditDev:
			showDeviceDialog(app.rokus.get(position));
			break;
		case R.id.mnuDeleteDev:
			new DeleteDeviceTask().execute(app.rokus.get(position));
			break;
		case R.id.mnuDeleteAllDev:
			confirmDeleteAll();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.menu_refresh_devices:
			refreshDevices();
			handled = true;
			break;
		case R.id.menu_add_manual:
			addDevice();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Asks for confirmation before DeleteAllTask runs. The no button only closes the dialog.
	 */
	private void confirmDeleteAll() {
		new AlertDialog.Builder(DeviceAct.this).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new DeleteAllTask().execute();
			}
		}).setNegativeButton(R.string.no, null).setTitle(R.string.delete_all_devices).setMessage(R.string.you_sure).show();
	}

	/**
	 * The network counts as available when Wi-Fi is connected, or failing that, when the
	 * MOBILE_HOTSPOT preference is true (it defaults to false). Mobile data alone is not checked.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isAvailable = false;
		if (networkInfo != null && networkInfo.isConnected()) {
			isAvailable = true;
		} else if (PreferenceManager.getDefaultSharedPreferences(DeviceAct.this).getBoolean("MOBILE_HOTSPOT", false)) {
			isAvailable = true;
		}
		return isAvailable;
	}

	public void addDevice() {
		showDeviceDialog(new RokuDevice());
	}

	public void close(View v) {
		finish();
	}

	public void editDevice(int position) {
		showDeviceDialog(app.rokus.get(position));
	}

	/**
	 * Refreshes only when a network is usable. Otherwise it shows the no_access toast and leaves
	 * the list unchanged.
	 */
	public void refreshDevices() {
		if (isNetworkAvailable()) {
			new RefreshTask().execute();
		} else {
			Toast.makeText(DeviceAct.this, R.string.no_access, Toast.LENGTH_SHORT).show();
		}
	}
}
