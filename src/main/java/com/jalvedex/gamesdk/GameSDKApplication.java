/*
 * Initializes the app-wide game configuration, then initializes the social SDK with a config whose
 * getters read GameConfig's static fields on every call. If configuration fails, the failure is
 * reported by toast and log but does not stop the social setup. The social SDK then sees whatever
 * values GameConfig currently holds.
 */
package com.jalvedex.gamesdk;

import android.app.Application;
import android.widget.Toast;

import com.jalvedex.core.GameConfig;
import com.jalvedex.core.Logger;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSocial;

public class GameSDKApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        try {
          GameConfig.initialize(this);
        } catch (Exception e) {
          Toast.makeText(this, "Failed to parse game.config: " + e, Toast.LENGTH_LONG).show();
          Logger.w("Failed to parse game.config: " + e);
        }
        // setup ppy social
        PPYSocial.Config config = new PPYSocial.Config() {
            public String getApiKey() {
                return GameConfig.socialKey;
            }

            public String getPreferredLanguage() {
                return "auto";
            }

            public PPYSNSRegion getSNSRegion() {
                return GameConfig.region;
            }

            public boolean isSkipEnabledInRegistration() {
                return GameConfig.skipReg;
            }

            public String getChinaApiKey() {
                return GameConfig.socialKey;
            }

            public int getBillingChannels() {
                // A source name of amazon in any letter case yields 256; any other name, null
                // included, yields Integer.MAX_VALUE.
                return "amazon".equalsIgnoreCase(GameConfig.sourceName) ? 256 : Integer.MAX_VALUE;
            }
        };
        PPYSocial.initWithConfig(this, config);
    }

}
