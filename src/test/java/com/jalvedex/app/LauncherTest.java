/*
 * Launches EntryActivity under Robolectric against the in-process server and checks that it opens
 * CanvasActivity. Requests ending in /game/game.md5 are counted to tell when the script check ran.
 * Normally the entry activity starts the game itself and finishes. With GameConfig.forceUpdate
 * set, the game is started later from the application once the check completes, and the entry
 * stays open.
 */
package com.jalvedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalvedex.TestSupport;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.core.GameConfig;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.stub.SdkServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher runs the script update check and opens the game screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    static SdkServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    @After
    public void quit() {
        TestSupport.quit();
    }

    /**
     * before is read just before launching, so the wait passes only on a new request, not on one
     * left from an earlier test in the same JVM.
     */
    private static void awaitScriptCheck(final int before) {
        TestSupport.await("script check", new Callable<Boolean>() {
            public Boolean call() {
                return scriptChecks() > before;
            }
        });
    }

    private static int scriptChecks() {
        return TestSupport.count("/game/game.md5");
    }

    @Test
    public void checksTheScriptAndOpensTheGame() throws Exception {
        int before = scriptChecks();
        // setup drives the activity through its start-up lifecycle, so the started intent is
        // already recorded when the next line reads it.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        Intent started = shadowOf(entry).getNextStartedActivity();
        assertEquals(CanvasActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(entry.isFinishing());
        awaitScriptCheck(before);
        Thread.sleep(300); // the check's reply ends it
    }

    @Test
    public void aForcedUpdateLeavesTheGameToTheCheck() {
        GameConfig.forceUpdate = true;
        int before = scriptChecks();
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        awaitScriptCheck(before);
        // the bundled script matches the server's md5, so no download: the cache starts the game
        TestSupport.await("game started", new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent queued, so getNextStartedActivity below can still read
                // and remove it.
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CanvasActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0); // from the application
        assertFalse(entry.isFinishing());
    }
}
