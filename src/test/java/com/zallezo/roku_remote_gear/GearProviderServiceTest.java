/*
 * Tests the watch side of the app. The service's socket is read out by reflection, and commands
 * are fed to it as if the watch sent them. Each reply is read back from the log entries tagged
 * with GearSocket's class name. A second test checks that the phone's watch button starts one
 * search and reports that no watch was found.
 */
package com.zallezo.roku_remote_gear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.zallezo.roku_remote_gear.acts.MainAct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GearProviderServiceTest extends AppTest {

    private GearSocket watch;

    /** What the watch has been sent so far. */
    private List<String> watchGot() {
        // Each log entry under GearSocket's class name is one reply, in send order, such as "756:
        // SUCCESS".
        List<String> got = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GearSocket.class.getName())) {
            got.add(item.msg);
        }
        return got;
    }

    /** The watch sends cmd; returns the replies, once count of them have come. */
    private List<String> send(String cmd, int count) {
        // Counts the replies before sending, so only new ones are returned. With count 0 the wait
        // ends once the tasks are done, which shows that nothing was sent.
        final int before = watchGot().size();
        // Replies come back prefixed with the same number, 756.
        watch.onReceive(756, cmd.getBytes());
        waitFor(() -> watchGot().size() >= before + count && tasksDone());
        return watchGot().subList(before, watchGot().size());
    }

    /**
     * Reaches private fields of the service, so renaming peerSocket or trialStart breaks these
     * tests only at run time.
     */
    private static Field field(String name) throws Exception {
        Field f = GearProviderService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void watchButtonSearchesThroughTheBoundService() {
        MainAct act = startMain().get();
        idle();
        tap(act, "Watch remote");
        // Exactly one search log line shows the button went through the service once.
        assertEquals(1, ShadowLog.getLogsForTag("REMOTE_GEAR").stream().filter(i -> i.msg.startsWith("finding watches")).count());
        assertEquals("No watch found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keysFromTheWatchReachTheChosenDeviceDuringTheTrial() throws Exception {
        GearProviderService service = Robolectric.setupService(GearProviderService.class);
        service.onServiceConnectionRequested(new SAPeerAgent());
        watch = (GearSocket) field("peerSocket").get(service);

        // START is answered with SUCCESS. With no billing service bound, it also raises the
        // billing-unavailable toast.
        assertEquals("[756: SUCCESS]", send("START", 1).toString());
        assertEquals("In-app billing is not available.", ShadowToast.getTextOfLatestToast());
        assertEquals("[756: Select a Roku on the phone]", send("Home", 1).toString());

        choose("Living Room", "127.0.0.1");
        assertEquals("[756: SUCCESS]", send("Right", 1).toString());
        assertEquals("[Right]", roku.device("127.0.0.1").keys.toString());

        // An unreachable address still gets SUCCESS first, then a second reply with the error once
        // the request fails.
        choose("Gone", "127.0.0.9");
        assertEquals("[756: SUCCESS, 756: Roku error]", send("Left", 2).toString());

        choose("Living Room", "127.0.0.1");
        // Moves the trial start back five minutes and one second, just past the trial, so the next
        // key is refused without reaching the device.
        field("trialStart").set(service, System.currentTimeMillis() - 5 * 60 * 1000 - 1000);
        assertEquals("[756: Trial expired. Upgrade on the phone.]", send("Fwd", 1).toString());

        // After the connection is lost, nothing is sent back. The 300 ms sleep gives a stray
        // request time to reach the fake device before the check that only Right ever arrived.
        watch.onServiceConnectionLost(0);
        assertEquals("[]", send("Up", 0).toString());
        Thread.sleep(300);
        assertEquals("[Right]", roku.device("127.0.0.1").keys.toString());
        assertFalse(app.premiumUnlocked);
    }
}
