package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.jalvedex.TestSupport;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.GameConfig;
import com.jalvedex.stub.SdkServer;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The launcher checks the script's .md5 on the game server and fetches a changed script. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @After
    public void quitApp() {
        TestSupport.quit();
    }

    private static SdkServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    @After
    public void serverUp() {
        server.reset();
    }

    @Test
    public void launcherChecksTheScriptUpdate() throws Exception {
        Application app = AppFacade.getApplicationContext();
        Scripts.use();
        server.reset();
        // the server's script is the bundled one
        Robolectric.buildActivity(EntryActivity.class).setup();
        assertEquals(CanvasActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        TestSupport.await("md5 check", () -> server.last("/game/game.md5") != null);
        TestSupport.await("check ended", Scripts::checkEnded);
        assertNull(server.last("/game/game"));

        // a new script on the server is downloaded into the cache
        final byte[] script = "vibrate 10\n".getBytes(Charset.forName("UTF-8"));
        server.putGameFile("game", script);
        Robolectric.buildActivity(EntryActivity.class).setup();
        TestSupport.await("script download", () -> server.last("/game/game") != null);
        TestSupport.await("script saved", () -> Arrays.equals(script, AppContext.getGameCache().getScriptData(true)));

        // the next launch (a new process holds no script yet) runs the downloaded script and downloads nothing
        Scripts.use();
        int checks = TestSupport.count("/game/game.md5");
        int downloads = TestSupport.count("/game/game");
        Robolectric.buildActivity(EntryActivity.class).setup();
        Robolectric.buildActivity(CanvasActivity.class).setup();
        Scripts.awaitLog("vibrate 10");
        TestSupport.await("check ended", Scripts::checkEnded);
        assertEquals(checks + 1, TestSupport.count("/game/game.md5"));
        assertEquals(downloads, TestSupport.count("/game/game"));

        // the server is down: a forced update tells the player and does not start the game
        server.setDown(true);
        GameConfig.forceUpdate = true;
        GameConfig.errorIfUpdateFail = true;
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(EntryActivity.class).setup();
        TestSupport.await("failure shown", () -> ShadowToast.showedToast(AppFacade.getString("update_fail")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
