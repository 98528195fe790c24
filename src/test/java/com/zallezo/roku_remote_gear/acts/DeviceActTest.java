/*
 * Tests the device list screen against the two fake devices plus devices saved through DeviceDao,
 * covering refresh, adding, editing, deleting and choosing a device. Helpers act as a user would.
 * refresh taps the menu item and waits for the count toast. longPress opens a row's context menu
 * and records its titles for choose. save fills the device dialog and taps its positive button.
 * Assertions read the list adapter's items, the rows saved in the database and the toasts.
 */
package com.zallezo.roku_remote_gear.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zallezo.roku_remote_gear.AppTest;
import com.zallezo.roku_remote_gear.R;
import com.zallezo.roku_remote_gear.RokuDevice;
import com.zallezo.roku_remote_gear.db.DeviceDao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class DeviceActTest extends AppTest {

    private DeviceAct act;
    private ActivityController<DeviceAct> screen;

    private DeviceAct open() {
        screen = Robolectric.buildActivity(DeviceAct.class).setup();
        act = screen.get();
        return act;
    }

    /**
     * The toast is reset first, so an earlier toast with the same text cannot end the wait. found
     * must count discovered and saved devices together.
     */
    private void refresh(int found) {
        ShadowToast.reset();
        shadowOf(act).clickMenuItem(R.id.menu_refresh_devices);
        waitForToast(found + " Roku devices found");
    }

    /**
     * Reads the adapter items' toString values in list order; the tests expect them sorted by
     * name.
     */
    private List<String> shown() {
        ListView list = (ListView) act.findViewById(R.id.devList);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i).toString());
        }
        return names;
    }

    /**
     * Opens and closes its own DAO around the writes, so each call stands alone before or beside
     * the screen.
     */
    private void store(RokuDevice... devices) {
        DeviceDao dao = new DeviceDao(app);
        dao.open();
        for (RokuDevice device : devices) {
            dao.saveDevice(device);
        }
        dao.close();
    }

    private List<RokuDevice> saved() {
        DeviceDao dao = new DeviceDao(app);
        dao.open();
        List<RokuDevice> devices = dao.getDevices();
        dao.close();
        return devices;
    }

    /**
     * Titles from the last longPress. choose finds items by title in this list, so longPress must
     * run first.
     */
    private List<String> menuTitles;

    /** Long-presses the row of the named device; returns the context menu's titles. */
    private List<String> longPress(String name) {
        ListView list = (ListView) act.findViewById(R.id.devList);
        shadowOf(list).populateItems();
        // populateItems lays out the rows, so getChildAt can find the row at the name's adapter
        // position.
        list.showContextMenuForChild(list.getChildAt(shown().indexOf(name)));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        menuTitles = new ArrayList<String>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            menuTitles.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        return menuTitles;
    }

    private void choose(String item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuTitles.indexOf(item));
        idle();
    }

    private void contextMenu(String device, String item) {
        longPress(device);
        choose(item);
    }

    /**
     * Kept across save calls. While it still shows, as after a refused save, the same dialog is
     * filled again instead of whichever dialog is latest.
     */
    private AlertDialog dialog;

    /** Fills the device dialog that is showing and taps Save. */
    private void save(String name, String address) {
        idle();
        ShadowToast.reset();
        if (dialog == null || !dialog.isShowing()) {
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        ((EditText) dialog.findViewById(R.id.edtDevName)).setText(name);
        // A null address leaves the address field untouched, as for a discovered device whose
        // address field is hidden.
        if (address != null) {
            ((EditText) dialog.findViewById(R.id.edtDevAdrs)).setText(address);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void refreshFindsRokusOnWifiOrHotspotOnly() {
        open();
        refresh(2);
        // Sorted by name, both found on the fake server.
        assertEquals("[Bedroom, Living Room]", shown().toString());

        // Without Wi-Fi the refresh is refused at once. The MOBILE_HOTSPOT setting then lets it
        // run anyway.
        wifi(false);
        shadowOf(act).clickMenuItem(R.id.menu_refresh_devices);
        assertEquals("No Wi-Fi network access.", ShadowToast.getTextOfLatestToast());
        prefs().edit().putBoolean("MOBILE_HOTSPOT", true).commit();
        refresh(2);

        // A saved device without a name is listed too, and a refresh outlives its screen.
        store(new RokuDevice(null, "127.0.0.3", null), new RokuDevice(null, "127.0.0.1", "Office"));
        refresh(4);
        ShadowToast.reset();
        shadowOf(act).clickMenuItem(R.id.menu_refresh_devices);
        screen.pause().stop().destroy();
        waitForToast("4 Roku devices found");
    }

    @Test
    public void addByHandChecksInputAndReachability() {
        open();
        shadowOf(act).clickMenuItem(R.id.menu_add_manual);
        // Checks run in order: an empty name, then a blank address, each with its own toast. An
        // address no device answers keeps the dialog open and saves nothing.
        save("", "127.0.0.1");
        assertEquals("Please enter a valid name.", ShadowToast.getTextOfLatestToast());
        save("Den", " ");
        assertEquals("Please enter a valid IP address.", ShadowToast.getTextOfLatestToast());
        save("Den", "127.0.0.9");
        waitForToast("Could not connect to the device.");
        assertTrue(dialog.isShowing());
        assertTrue(saved().isEmpty());

        // A reachable address saves, closes the dialog and refreshes, so the count is 3: two
        // discovered plus Den.
        save("Den", "127.0.0.1");
        waitForToast("3 Roku devices found");
        assertFalse(dialog.isShowing());
        assertEquals("[Bedroom, Den, Living Room]", shown().toString());
        assertEquals("127.0.0.1", saved().get(0).getLocation());
    }

    @Test
    public void editChangesHandAddedDeviceAndRenamesDiscoveredOne() {
        // Den is saved at Bedroom's address, and both stay listed, which makes 3.
        store(new RokuDevice(null, "127.0.0.2", "Den"));
        open();
        refresh(3);

        contextMenu("Den", "Edit device");
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The edit dialog opens prefilled with the saved address.
        assertEquals("127.0.0.2", ((EditText) dialog.findViewById(R.id.edtDevAdrs)).getText().toString());
        // Both fields of a hand-added device can change. saved().get(0) is still the only saved
        // row, now with the new address.
        save("Office", "127.0.0.1");
        waitForToast("3 Roku devices found");
        assertEquals("[Bedroom, Living Room, Office]", shown().toString());
        assertEquals("127.0.0.1", saved().get(0).getLocation());

        // A discovered device offers only editing, and its dialog hides the address field, so only
        // its name can change.
        assertEquals("[Edit device]", longPress("Bedroom").toString());
        choose("Edit device");
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edtDevAdrs).getVisibility());
        save("Kids", null);
        waitForToast("3 Roku devices found");
        // The refresh afterwards shows the new name holds through rediscovery.
        refresh(3);
        assertEquals("[Kids, Living Room, Office]", shown().toString());
    }

    @Test
    public void deleteOneThenAllAfterConfirming() {
        store(new RokuDevice(null, "127.0.0.1", "Den"), new RokuDevice(null, "127.0.0.2", "Attic"));
        open();
        // Two discovered plus two saved.
        refresh(4);

        // Saved devices also get Delete and Delete all devices.
        assertEquals("[Edit device, Delete, Delete all devices]", longPress("Den").toString());
        choose("Delete");
        waitForToast("3 Roku devices found");
        assertEquals("[Attic, Bedroom, Living Room]", shown().toString());

        // Delete all asks first. Confirming removes every saved device, which leaves only the two
        // discovered ones.
        contextMenu("Attic", "Delete all devices");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(confirm).getMessage().toString());
        ShadowToast.reset();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("2 Roku devices found");
        assertTrue(saved().isEmpty());
        assertEquals("[Bedroom, Living Room]", shown().toString());
    }

    @Test
    public void tappingADeviceChoosesItForTheRemote() {
        ActivityController<MainAct> main = startMain();
        // Tapping the selected-device label starts DeviceAct. The screen is built from that
        // started intent, as a real start would be.
        main.get().findViewById(R.id.txtSelRoku).performClick();
        act = Robolectric.buildActivity(DeviceAct.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        refresh(2);
        ListView list = (ListView) act.findViewById(R.id.devList);
        list.performItemClick(null, shown().indexOf("Bedroom"), 0);
        assertTrue(act.isFinishing());
        main.pause().resume();
        assertEquals("Bedroom", ((TextView) main.get().findViewById(R.id.txtSelRoku)).getText().toString());
        ShadowToast.reset();
        main.get().findViewById(android.R.id.content).findViewWithTag("Play").performClick();
        waitFor(() -> roku.device("127.0.0.2").keys.contains("Play"));
    }
}
