/*
 * Drives the wallpaper service under Robolectric. Creating the service runs a script that opens a
 * page. An engine taken from onCreateEngine then goes through its surface and visibility
 * callbacks, while the test waits on the script log for a tick, an offset call and a touch.
 * Teardown runs in reverse order of setup and must end with the cleanup log line and a null engine
 * field on the service.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.jalvedex.TestSupport;
import com.jalvedex.gamesdk.wallpaper.GameWallpaperService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The live wallpaper runs the script, ticks it and hands it offsets and touches. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    @After
    public void quitApp() {
        TestSupport.quit();
    }

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Test
    public void wallpaperRunsTheScript() throws Exception {
        Scripts.use("openUrl \"http://example.com/news\"");
        ServiceController<GameWallpaperService> controller = Robolectric.buildService(GameWallpaperService.class).create();
        GameWallpaperService service = controller.get();
        // The service's own engine already reports state 1 right after create, before the test has
        // made any engine callbacks.
        assertEquals(1, service.engine.state);
        Scripts.awaitLog("call wallpaper_initialize()");
        // a page opened from the wallpaper service starts in a task of its own
        TestSupport.idle();
        // getNextStartedActivity consumes the recorded intent, so only the page opened by the
        // script's openUrl is read here.
        Intent page = shadowOf(service).getNextStartedActivity();
        assertEquals("http://example.com/news", page.getDataString());
        assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        GameWallpaperService.GameWallpaperEngine engine = (GameWallpaperService.GameWallpaperEngine) service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, 1, 480, 800);
        engine.onVisibilityChanged(true);
        Scripts.awaitLog("ticking");
        // Offsets 0.5 and 0.25 reach the script as 50 and 25, scaled by 100, while the pixel
        // offset -240 passes through unchanged.
        engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, -240, 0);
        Scripts.awaitLog("call offset(50, 0, 25, 0, -240, 0)");
        // A down event at (10, 20) is expected in the log as touch 0 10 20, with the coordinates
        // unchanged.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        Scripts.awaitLog("touch 0 10 20");

        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
        // The service is destroyed last, after the engine's own onDestroy, and the cleanup log and
        // null engine field are checked only after that.
        controller.destroy();
        Scripts.awaitLog("cleanup");
        assertNull(service.engine);
    }
}
