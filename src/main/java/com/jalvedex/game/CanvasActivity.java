package com.jalvedex.game;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.FrameLayout;

import com.jalvedex.core.ActivityLauncher;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.CachedFile;
import com.jalvedex.core.DebugController;
import com.jalvedex.core.GameConfig;
import com.jalvedex.core.Logger;
import com.jalvedex.core.GameMenuItem;
import com.jalvedex.core.VideoView;

import java.util.ArrayList;

/**
 * The game screen: runs the game script in its engine, shows it on a GL view, ticks it while the
 * screen is in front and shows the script's options menu.
 */
public class CanvasActivity extends Activity {
  /** The OAuth callback address TwitterWebviewActivity waits for. */
  public static final String TWITTER_CALLBACK = "jalvedex-game://twitter_callback";
  public static CanvasActivity instance;
  public GameEngine engine;
  FrameLayout layout;
  private GLSurfaceView view;
  private VideoView videoView;
  private DebugController debugController;
  private Handler handler = new Handler();
  /** The menu items shown, by menu item id. */
  private ArrayList<GameMenuItem> shownItems = new ArrayList<GameMenuItem>();

  /** One step of the script each frame time, or sooner when a script timer is due. */
  private Runnable ticker = new Runnable() {
    public void run() {
      long now = System.currentTimeMillis();
      engine.run_timer(now);
      engine.tick();
      handler.postDelayed(this, Math.max(1, engine.next_timer(now + 50) - now));
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    instance = this;
    ActivityLauncher.onCreated(this);
    engine = new GameEngine(this);
    view = new GLSurfaceView(this);
    view.setRenderer(engine.renderer);
    view.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        engine.renderer.onTouchEvent(event);
        return true;
      }
    });
    layout = new FrameLayout(this);
    layout.addView(view);
    setContentView(layout);
    if (GameConfig.DEBUG)
      debugController = new DebugController();
    try {
      engine.initialize(AppContext.getGameCache().getScriptData());
    } catch (Exception e) {
      Logger.e(e, "engine initialize");
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    ActivityLauncher.onResumed(this);
    view.onResume();
    handler.post(ticker);
  }

  @Override
  protected void onPause() {
    ActivityLauncher.onPaused(this);
    handler.removeCallbacks(ticker);
    view.onPause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    ActivityLauncher.onDestroyed(this);
    stopVideo();
    if (debugController != null)
      debugController.close();
    engine.cleanup();
    engine = null;
    if (instance == this)
      instance = null;
    super.onDestroy();
  }

  /** Builds the menu from the script's items; with none, no menu shows. */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    menu.clear();
    shownItems.clear();
    if (engine == null)
      return false;
    synchronized (engine) {
      for (GameMenuItem item : engine.menuItems) {
        if (item.isSubMenu()) {
          SubMenu sub = menu.addSubMenu(0, shownItems.size(), shownItems.size(), item.getTitle());
          shownItems.add(item);
          for (GameMenuItem subItem : item.getSubs()) {
            sub.add(0, shownItems.size(), shownItems.size(), subItem.getTitle());
            shownItems.add(subItem);
          }
        } else {
          MenuItem menuItem = menu.add(0, shownItems.size(), shownItems.size(), item.getTitle());
          BitmapDrawable icon = (BitmapDrawable) item.getIcon();
          if (icon.getBitmap() != null)
            menuItem.setIcon(icon);
          shownItems.add(item);
        }
      }
    }
    return !shownItems.isEmpty();
  }

  /** A chosen item calls its script function with no arguments. */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    int id = menuItem.getItemId();
    if (engine == null || id < 0 || id >= shownItems.size())
      return false;
    if (shownItems.get(id).getAction() != null)
      engine.callfunc(shownItems.get(id).getAction(), new Object[0]);
    return true;
  }

  public void setDebugPCs(int[] pcs) {
    if (engine != null)
      engine.setDebugPCs(pcs);
  }

  public void clearDebugPCs(int[] pcs) {
    if (engine != null)
      engine.clearDebugPCs(pcs);
  }

  /** Shows the video over the game and starts it; a null source shows nothing. */
  void playVideo(final CachedFile source) {
    runOnUiThread(new Runnable() {
      public void run() {
        stopVideo();
        if (source == null)
          return;
        videoView = new VideoView(CanvasActivity.this);
        videoView.setVideoFD(source);
        layout.addView(videoView);
        videoView.start();
      }
    });
  }

  void stopVideo() {
    if (videoView != null) {
      videoView.destroy();
      layout.removeView(videoView);
      videoView = null;
    }
  }
}
