package com.zallezo.roku_remote_gear.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.zallezo.roku_remote_gear.AppHelper;
import com.zallezo.roku_remote_gear.AppTest;
import com.zallezo.roku_remote_gear.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActTest extends AppTest {

    private Menu menu(MainAct act) {
        return ((Toolbar) act.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    @Test
    public void eulaShownUntilAcceptedAndDeclineCloses() {
        ActivityController<MainAct> ctl = Robolectric.buildActivity(MainAct.class).setup();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        assertEquals("License agreement", shadowOf(eula).getTitle().toString());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new AppHelper().isEulaAccepted(app));
        ctl.pause().resume();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        new AppHelper().saveEula(app, false);
        MainAct second = Robolectric.buildActivity(MainAct.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(second.isFinishing());
        assertFalse(new AppHelper().isEulaAccepted(app));
    }

    @Test
    public void connectivityChangeFindsRokusAndCountsThemInTheMenu() {
        new AppHelper().saveEula(app, true);
        MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitForToast("2 Roku devices found");
        assertEquals("[Bedroom, Living Room]", app.rokus.toString());
        act.invalidateOptionsMenu();
        waitFor(() -> "Roku devices (2)".equals(menu(act).getItem(0).getTitle().toString()));
    }
}
