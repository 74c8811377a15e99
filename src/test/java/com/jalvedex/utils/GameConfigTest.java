/*
 * Checks how GameSDKApplication.onCreate turns assets/game.config into the static GameConfig
 * fields and the SocialManager setup. The first test reads what Robolectric's own startup already
 * loaded from the packaged config. The other tests write a temporary zip holding only a
 * game.config entry and point a new AssetManager at it. They wrap that manager in ConfigApp so
 * getAssets returns it, then run onCreate again. Because the fields are static, each later
 * onCreate overwrites what earlier startup set.
 */
package com.jalvedex.utils;

import com.jalvedex.TestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetManager;

import com.jalvedex.core.SocialManager;
import com.jalvedex.core.GameConfig;
import com.jalvedex.gamesdk.GameSDKApplication;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSocial;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Reading assets/game.config as GameSDKApplication.onCreate does. */
@RunWith(RobolectricTestRunner.class)
public class GameConfigTest {
    @After
    public void quitApp() {
        TestSupport.quit();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The application, with its assets taken from a package holding only the given game.config. */
    static class ConfigApp extends GameSDKApplication {
        private final AssetManager assets;

        ConfigApp(Context base, AssetManager assets) {
            // Sets the running application as the base context, so only asset lookups differ from
            // the real app.
            attachBaseContext(base);
            this.assets = assets;
        }

        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }

    /**
     * Writes the text as UTF-8 into one entry at assets/game.config in a new temporary file. The
     * zip is closed before addAssetPath, so the entry is complete on disk when the manager opens
     * it.
     */
    private ConfigApp appWith(String config) throws Exception {
        File apk = tmp.newFile();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/game.config"));
        zip.write(config.getBytes("UTF-8"));
        zip.close();
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        return new ConfigApp(RuntimeEnvironment.getApplication(), assets);
    }

    @Test
    public void startupReadsThePackagedConfig() {
        // Robolectric has run GameSDKApplication.onCreate on the packaged assets/game.config.
        assertEquals("gamesdk-demo-key", GameConfig.socialKey);
        assertEquals("connect.sdkhost.example", GameConfig.baseUrlValue.getHost());
        assertEquals(8080, GameConfig.baseUrlValue.getPort());
        assertEquals("game", GameConfig.scriptName);
        assertEquals(PPYSNSRegion.GLOBAL, GameConfig.region);
        // The key parsed from the config is also handed to SocialManager during startup.
        assertEquals("gamesdk-demo-key", SocialManager.getInstance().getApiKey());
    }

    @Test
    public void emptySocialKeyIsReportedAndStartupGoesOn() throws Exception {
        // Taken before the second onCreate, so assertNotSame can show that even an empty key
        // replaces the SocialManager config.
        PPYSocial.Config before = SocialManager.getInstance().getSocialConfig();
        appWith("base_url=http://connect.sdkhost.example:8080/game/\nsocial_key=\nscript_name=game.txt\n").onCreate();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("social_key is empty"));
        assertNotSame(before, SocialManager.getInstance().getSocialConfig());
        assertTrue(SocialManager.getInstance().isInitialized());
    }

    @Test
    public void configLinesCommentsRegionAndDefaults() throws Exception {
        // Exercises the line rules: the # line and the blank line are skipped, and spaces around
        // key, = and value are trimmed. The query string stays in base_url, China maps to
        // PPYSNSRegion.CHINA, and the last extension is cut from script_name, so main.v2.js
        // becomes main.v2.
        appWith("# comment\n\n base_url = http://cn.sdkhost.example:8080/game/?a=b \nregion=China\n"
                + "social_key=k\nscript_name=main.v2.js\norientation=x\n").onCreate();
        assertEquals("http://cn.sdkhost.example:8080/game/?a=b", GameConfig.baseUrl);
        assertEquals(PPYSNSRegion.CHINA, GameConfig.region);
        assertEquals("main.v2", GameConfig.scriptName);
        // orientation=x is not a number, yet orientation is 1, and sourceName is market with no
        // source line, so both come from defaults.
        assertEquals(1, GameConfig.orientation);
        assertEquals("market", GameConfig.sourceName);
        assertEquals("k", SocialManager.getInstance().getApiKey());
    }
}
