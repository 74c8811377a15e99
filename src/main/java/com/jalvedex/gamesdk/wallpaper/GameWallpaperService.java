/*
 * Runs a game-script-driven live wallpaper on top of GLWallpaperService. onCreate loads the game
 * config, sets up social, builds one GameEngine with a GameRenderer over it, and starts a tick
 * thread. Every engine from onCreateEngine reuses that renderer once its surface holder is
 * created. onDestroy cleans up the GameEngine.
 */
package com.jalvedex.gamesdk.wallpaper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.jalvedex.core.AppContext;
import com.jalvedex.core.GameConfig;
import com.jalvedex.core.Logger;
import com.jalvedex.core.TickThread;
import com.jalvedex.game.GameEngine;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSocial;

public class GameWallpaperService extends GLWallpaperService {
  private GameRenderer renderer;
  /**
   * Created with the service and started in onCreate; a Thread cannot be started twice.
   */
  private Thread tickThread = new TickThread(this);
  public GameWallpaperEngine wallpaperEngine;
  
  public volatile GameEngine engine;
  public ConnectivityManager cm;
  /**
   * Static, set to the service in onCreate, so it refers to the most recently created instance.
   */
  public static Context mContext;

  /**
   * True only when the external storage state equals the mounted state.
   */
  public static boolean hasStorage() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
  
  public void onCreate(){
    super.onCreate();
    
    try {
      GameConfig.initialize(this);
    } catch (Exception e) {
      Toast.makeText(this, "Failed to parse game.config: " + e, Toast.LENGTH_SHORT).show();
      Logger.w("Failed to parse game.config: " + e);
    }
    
    PPYSocial.Config config = new PPYSocial.Config() {
      public String getApiKey() {
        return GameConfig.socialKey;
      }

      public String getChinaApiKey() {
        return GameConfig.socialKey;
      }

      public String getPreferredLanguage() {
        return "auto";
      }

      public PPYSNSRegion getSNSRegion() {
        return GameConfig.region;
      }
    };
    PPYSocial.initWithConfig(this, config);
    
    Logger.e("onCreate");
    // The engine is assigned before initialize runs, so a throw from script loading or
    // wallpaper_initialize leaves a partly set up engine. Only a constructor failure leaves it
    // null.
    if (engine == null) {
      try {
        engine = new GameEngine(this);
        engine.initialize(AppContext.getGameCache().getScriptData());
        engine.call("wallpaper_initialize", null);
      } catch (Exception e) {
        Logger.e(e, "engine initialize");
      }
    }
    
    try {
      mContext = this;
      
      cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      // Built once per service around whatever the engine field holds at this point, null
      // included.
      if (renderer == null){
        renderer = new GameRenderer(mContext, engine);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    tickThread.start();
  }
  
  public WallpaperService.Engine onCreateEngine() {
    Logger.e("onCreateEngine");
    // Each call builds a fresh GameWallpaperEngine and overwrites the field, so the field refers
    // only to the newest engine; a construction failure returns null.
    if (wallpaperEngine != null) {
      wallpaperEngine = null;
    }
    
    try {
      wallpaperEngine = new GameWallpaperEngine();
      return wallpaperEngine;
    } catch (Exception e) {
      return null;
    }
  }
  
  public void onDestroy() {
    // engine is null when its construction failed in onCreate.
    if (engine != null)
      engine.cleanup();
    engine = null;
    super.onDestroy();
    Logger.e("onDestroy");
  }
  
  /**
   * All engines share the service's single renderer, so every engine's GL thread draws through the
   * same GameEngine.
   */
  public final class GameWallpaperEngine extends GLWallpaperService.WallpaperEngine {
    @Override
    public final void onCreate(SurfaceHolder surfaceHolder)
    {
      super.onCreate(surfaceHolder);
      try {
        setTouchEventsEnabled(true);
        setRenderer(renderer);
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
  }
}
