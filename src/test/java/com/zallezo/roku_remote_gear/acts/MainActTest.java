/*
 * Tests the remote screen end to end with the fake devices. It covers the licence dialog, key
 * presses and their error toasts, the ad and rating prompts driven by a stored key counter,
 * discovery on a connectivity broadcast, and the settings screen with its keep-screen-on effect.
 * It also covers the help and about screens with sharing, rotation, and exit. Keys are found by
 * view tag under the content view, and results are checked through the fake device's key log,
 * toasts, dialogs and logs.
 */
package com.zallezo.roku_remote_gear.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zallezo.roku_remote_gear.AppHelper;
import com.zallezo.roku_remote_gear.AppTest;
import com.zallezo.roku_remote_gear.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MainActTest extends AppTest {

    /**
     * The tag is the key name the device receives; pressing Play sends Play.
     */
    private void press(MainAct act, String key) {
        act.findViewById(android.R.id.content).findViewWithTag(key).performClick();
    }

    /** Presses a key as the count-th one and waits until the device has it and the app is done. */
    private void pressAsNumber(MainAct act, int count, String key) {
        // Stores count - 1 so that this press is the count-th. For example, count 11 stores 10.
        prefs().edit().putInt("REMOTE_COUNT", count - 1).commit();
        // Waits for the device's key count to grow, not for a toast, because a prompt may or may
        // not follow.
        int before = roku.device("127.0.0.1").keys.size();
        ShadowToast.reset();
        // Dialogs are reset so that getLatestAlertDialog returns null unless this press opened
        // one.
        ShadowAlertDialog.reset();
        press(act, key);
        waitFor(() -> roku.device("127.0.0.1").keys.size() > before && tasksDone());
    }

    @Test
    public void eulaShownUntilAcceptedAndDeclineCloses() {
        // The launcher intent resolves to MainAct, so the licence test starts from the real entry
        // point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainAct.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainAct> ctl = Robolectric.buildActivity(MainAct.class, launch).setup();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        assertEquals("License agreement", shadowOf(eula).getTitle().toString());
        // Accepting stores the flag, and after pause and resume the dialog stays closed.
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new AppHelper().isEulaAccepted(app));
        ctl.pause().resume();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        new AppHelper().saveEula(app, false);
        MainAct second = Robolectric.buildActivity(MainAct.class).setup().get();
        // With the flag cleared, a new screen shows the dialog again. Declining finishes the
        // activity and leaves the flag false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(second.isFinishing());
        assertFalse(new AppHelper().isEulaAccepted(app));
    }

    @Test
    public void keysGoToTheChosenDeviceOrTellWhyNot() {
        MainAct act = startMain().get();
        ShadowToast.reset();
        press(act, "Home");
        // With no device chosen, a key only raises this toast.
        assertEquals("Select a Roku device", ShadowToast.getTextOfLatestToast());

        choose("Living Room", "127.0.0.1");
        for (String key : new String[] {"Up", "Select", "InstantReplay"}) {
            press(act, key);
        }
        // Keys arrive in the order they were pressed.
        waitFor(() -> roku.device("127.0.0.1").keys.size() == 3);
        assertEquals("[Up, Select, InstantReplay]", roku.device("127.0.0.1").keys.toString());

        choose("Gone", "127.0.0.9");
        press(act, "Back");
        // The unreachable address ends in this error toast, which arrives only after the request
        // fails.
        waitForToast("The Roku answered with error 101.");

        wifi(false);
        choose("Living Room", "127.0.0.1");
        press(act, "Info");
        // The no-Wi-Fi toast is already there when press returns, so the key is refused before any
        // request.
        assertEquals("No Wi-Fi network access.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adsOnEvery11thKeyAndRatingOnEvery20th() {
        MainAct act = startMain().get();
        choose("Living Room", "127.0.0.1");
        // Press 11 logs one ad and opens no rating. Press 20 opens the rating dialog without a
        // second ad. After the neutral button, press 40 shows no rating.
        pressAsNumber(act, 11, "Play");
        assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        pressAsNumber(act, 20, "Play");
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate this app", shadowOf(rating).getTitle().toString());
        assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
        rating.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();

        pressAsNumber(act, 40, "Play");
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // Once RATE_NO_ASK is cleared, the rating returns at 220. Because 220 is a multiple of
        // both 11 and 20, that press also logs the second ad.
        prefs().edit().putBoolean("RATE_NO_ASK", false).commit();
        pressAsNumber(act, 220, "Play");
        assertEquals("Rate this app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(2, ShadowLog.getLogsForTag("Ads").size());
    }

    @Test
    public void connectivityChangeFindsRokusAndCountsThemInTheMenu() {
        MainAct act = startMain().get();
        // The broadcast makes the app scan. The toast gives the count, and app.rokus holds the
        // devices sorted by name.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitForToast("2 Roku devices found");
        assertEquals("[Bedroom, Living Room]", app.rokus.toString());
        // The first menu item's title carries the count once the menu is rebuilt; waitFor lets the
        // rebuild run on the looper.
        act.invalidateOptionsMenu();
        waitFor(() -> "Roku devices (2)".equals(menu(act).getItem(0).getTitle().toString()));
    }

    @Test
    public void settingsShowThePreferencesAndKeepTheScreenOn() {
        SettingsAct settings = Robolectric.buildActivity(SettingsAct.class).setup().get();
        ListView list = settings.getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((Preference) list.getAdapter().getItem(i)).getTitle().toString());
        }
        // Four preferences in this order; position 1 is Keep phone screen on.
        assertEquals("[Mobile hotspot, Keep phone screen on, Keep watch screen on, Vibrate on watch touch]", titles.toString());
        // Each click toggles that preference. After the first click MainAct starts with the
        // keep-screen-on flag set, and after the second click a resume clears it.
        list.performItemClick(null, 1, 0);

        ActivityController<MainAct> ctl = startMain();
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(keepOn, ctl.get().getWindow().getAttributes().flags & keepOn);
        list.performItemClick(null, 1, 0);
        ctl.pause().resume();
        assertEquals(0, ctl.get().getWindow().getAttributes().flags & keepOn);
    }

    @Test
    public void helpLeadsToAboutWhoseShareLinkOpensTheChooser() {
        MainAct act = startMain().get();
        shadowOf(act).clickMenuItem(R.id.mnuHelp);
        HelpAct help = Robolectric.buildActivity(HelpAct.class, shadowOf(act).getNextStartedActivity()).setup().get();
        // About is reached through HelpAct's openAbout.
        tap(help, "About");
        ActivityController<AboutAct> ctl = Robolectric.buildActivity(AboutAct.class, shadowOf(help).getNextStartedActivity()).setup();
        AboutAct about = ctl.get();
        assertEquals("Roku Remote Gear", ((TextView) about.findViewById(R.id.txtApp)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());

        // Clicks the first link span. It starts an intent that resolves back to AboutAct, and the
        // test delivers it as a new intent.
        TextView links = (TextView) about.findViewById(R.id.txtLinks);
        ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class)[0].onClick(links);
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(AboutAct.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ctl.newIntent(link);
        // Delivering that link makes AboutAct open a share chooser with the app's name and its
        // one-line text.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Roku Remote Gear", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Control your Roku from your phone and watch.", share.getStringExtra(Intent.EXTRA_TEXT));

        // A link to another host starts nothing.
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.zallezo.roku_remote_gear://other")));
        assertEquals(null, shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void rotatingSwapsLayoutsAndKeepsTheChosenName() {
        choose("Bedroom", "127.0.0.2");
        ActivityController<MainAct> ctl = startMain();
        ViewGroup content = (ViewGroup) ctl.get().findViewById(android.R.id.content);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) content.getChildAt(0)).getOrientation());
        // Landscape qualifiers plus a configuration change switch to the horizontal layout, and
        // the screen still shows the chosen device.
        RuntimeEnvironment.setQualifiers("+land");
        ctl.configurationChange();
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) content.getChildAt(0)).getOrientation());
        assertEquals("Bedroom", ((TextView) ctl.get().findViewById(R.id.txtSelRoku)).getText().toString());
    }

    @Test
    public void exitClosesTheRemote() {
        MainAct act = startMain().get();
        // The exit menu item finishes the remote screen.
        shadowOf(act).clickMenuItem(R.id.mnuExit);
        assertTrue(act.isFinishing());
    }
}
