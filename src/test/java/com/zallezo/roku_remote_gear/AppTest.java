/*
 * Base class for the app's Robolectric tests. A single FakeRoku is started once per class and
 * stopped after it. Each test gets the App with Wi-Fi reported connected and the fake devices' key
 * logs emptied, and after each test the main looper is run until no AsyncTask is active.
 * Subclasses drive screens through helpers that tap views by text, seed the default preferences
 * and poll with waitFor. waitFor idles the looper between checks because the app's background
 * tasks post their results there.
 */
package com.zallezo.roku_remote_gear;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.zallezo.roku_remote_gear.acts.MainAct;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import roku.FakeRoku;

/** The app under Robolectric, beside two fake Rokus on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static so that one server serves every test of a class; setUpApp clears what it recorded
     * instead of restarting it.
     */
    protected static FakeRoku roku;
    protected App app;

    @BeforeClass
    public static void startRoku() throws Exception {
        roku = new FakeRoku("Living Room", "127.0.0.1", "Bedroom", "127.0.0.2");
        roku.start();
    }

    @AfterClass
    public static void stopRoku() {
        roku.stop();
    }

    @Before
    public void setUpApp() {
        app = (App) RuntimeEnvironment.getApplication();
        wifi(true);
        // Tests assert on the exact keys received, so keys left over from an earlier test would
        // skew those checks.
        for (FakeRoku.Device device : roku.devices) {
            device.keys.clear();
        }
    }

    /** Lets no task of one test run on into the next. */
    @After
    public void settle() {
        // A task still running could post a toast or write preferences into the next test. waitFor
        // fails after its 20-second limit rather than hanging.
        waitFor(this::tasksDone);
    }

    /** The remote screen, its licence accepted before. */
    protected ActivityController<MainAct> startMain() {
        // Saves the licence as accepted first, so MainAct does not open behind the licence dialog.
        new AppHelper().saveEula(app, true);
        return Robolectric.buildActivity(MainAct.class).setup();
    }

    protected Menu menu(MainAct act) {
        return ((Toolbar) act.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Taps the button that shows text. */
    protected void tap(Activity act, String text) {
        ArrayList<View> buttons = new ArrayList<View>();
        // Matches the visible text of views across the whole window. get(0) throws
        // IndexOutOfBoundsException when nothing shows the text.
        act.getWindow().getDecorView().findViewsWithText(buttons, text, View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    protected void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // connected false reports a DISCONNECTED Wi-Fi state, which the app answers with its
        // no-Wi-Fi toast.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /** What DeviceAct stores when the user taps a device. */
    protected void choose(String name, String host) {
        prefs().edit().putString("SEL_DEV_NAME", name).putString("", host).commit();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True once no AsyncTask runs and the main looper has nothing left to do. */
    protected boolean tasksDone() {
        // Both must hold, because a task can finish on the pool while its result is still waiting
        // in the looper.
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** Runs the main looper until done holds, as the app's background tasks finish. */
    protected void waitFor(BooleanSupplier done) {
        // Polls every 20 ms for at most 20 seconds. An interrupt breaks the loop early and also
        // ends in the failure, whose message carries the latest toast so a timeout shows what the
        // app last said.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    protected void waitForToast(final String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
