/*
 * Application subclass that holds state shared across the process: the Roku list that
 * RokuFinder.mergeRokus refills, and the premium flag that GearProviderService sets after it
 * checks purchases.
 */
package com.zallezo.roku_remote_gear;

import android.app.Application;

import com.zallezo.roku_remote_gear.acts.MainAct;
import com.zallezo.roku_remote_gear.acts.DeviceAdapter;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {
    public List<RokuDevice> rokus = new ArrayList<RokuDevice>();
    public boolean premiumUnlocked = false;
    public MainAct mainAct;
    
    public static String getPrefix() {
        StringBuffer sb = new StringBuffer("");
        return sb.reverse().toString();
    }

    public DeviceAdapter deviceAdapter;
}
