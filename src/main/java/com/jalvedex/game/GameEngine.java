package com.jalvedex.game;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.jalvedex.core.AppContext;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.Logger;
import com.jalvedex.core.GameMenuItem;
import com.jalvedex.core.NewsfeedManager;
import com.jalvedex.core.PaymentManager;
import com.jalvedex.core.PendingCallback;
import com.jalvedex.core.RequestManager;
import com.jalvedex.core.ResourceCache;
import com.jalvedex.core.SoundEffect;
import com.jalvedex.core.StringUtils;
import com.jalvedex.core.UiUtils;
import com.jalvedex.view.CustomDialog;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs one game script for its host (the game screen or the live wallpaper) in the script runtime,
 * and offers the script the host's services: requests, payments, newsfeeds, the resource cache,
 * alerts, sounds, video and the options menu. The engine is the lock the managers take first;
 * every method that reaches the runtime is synchronized on it.
 */
public class GameEngine {
  public Context context;
  public EngineRenderer renderer = new EngineRenderer();
  /** 1 while a script is loaded and running, 0 before initialize and after cleanup. */
  public int state = 0;
  /** Script callbacks held by open alert dialogs; AlertDismissListener removes them on dismiss. */
  Vector<ObjNative> dialog_callbacks = new Vector<ObjNative>();
  RequestManager requestManager;
  PaymentManager paymentManager;
  NewsfeedManager newsfeedManager;
  ResourceCache cache;
  /** The script's options menu, shown by CanvasActivity. */
  Vector<GameMenuItem> menuItems = new Vector<GameMenuItem>();
  private SoundPool soundPool;
  private ScriptRuntime runtime;

  public GameEngine(Context context) {
    this.context = context;
    requestManager = new RequestManager(this);
    paymentManager = new PaymentManager(this);
    newsfeedManager = new NewsfeedManager(this);
    cache = AppContext.getGameCache();
    runtime = new ScriptRuntime(this);
  }

  // ---- the runtime: the host hands the script its code and events ----

  public synchronized void initialize(byte[] script) throws Exception {
    runtime.load(script);
    state = 1;
  }

  public synchronized Object call(String function, Object[] args) {
    return state == 1 ? runtime.call(function, args) : null;
  }

  public synchronized Object callfunc(ObjNative func, Object[] args) {
    return state == 1 ? runtime.callfunc(func, args) : null;
  }

  public synchronized void touchobj(Object obj) {
    runtime.mark(obj);
  }

  public synchronized void tick() {
    if (state == 1)
      runtime.tick();
  }

  /** The time the next script timer is due, no later than deadline. */
  public synchronized long next_timer(long deadline) {
    return state == 1 ? runtime.nextTimer(deadline) : deadline;
  }

  public synchronized void run_timer(long now) {
    if (state == 1)
      runtime.runTimers(now);
  }

  /** Tells the script that the download of resource key failed (0) or finished (1). */
  public synchronized void requestResponsed(String key, int status) {
    if (state == 1)
      runtime.requestResponsed(key, status);
  }

  /** Hands the script a resource table the cache has just downloaded. */
  public synchronized void addResTable(String key) {
    if (state == 1)
      runtime.addResTable(key, cache.data(key));
  }

  public synchronized void cleanup() {
    runtime.cleanup();
    state = 0;
    dialog_callbacks.clear();
    clearMenu();
    if (soundPool != null) {
      soundPool.release();
      soundPool = null;
    }
  }

  public synchronized void toggleStatus(int status, int arg) {
    runtime.toggleStatus(status, arg);
  }

  public synchronized String getJNIData(int index) {
    return runtime.getData(index);
  }

  public synchronized String getJNIStack() {
    return runtime.getStack();
  }

  synchronized void setDebugPCs(int[] pcs) {
    runtime.setBreakpoints(pcs);
  }

  synchronized void clearDebugPCs(int[] pcs) {
    runtime.clearBreakpoints(pcs);
  }

  /**
   * The collector hook: the runtime calls it, holding this lock, while it marks live objects, so
   * every script value Java still holds is kept.
   */
  synchronized void touchCallbacks() {
    requestManager.touchCallbacks();
    paymentManager.touchCallbacks();
    newsfeedManager.touchCallbacks();
    for (Object callback : dialog_callbacks.toArray())
      touchobj(callback);
    for (GameMenuItem item : menuItems) {
      touchobj(item.getAction());
      for (GameMenuItem sub : item.getSubs())
        touchobj(sub.getAction());
    }
  }

  public PendingCallback popNotification(int id) {
    return requestManager.popNotitification(id);
  }

  public void clearNotification() {
    requestManager.clearNotifications();
  }

  // ---- what the script asks of the host ----

  public void showDashboard() {
    UiUtils.post(new ShowDashboardTask(this));
  }

  /** [id, message, icon, label...]: a pressed button calls the script's "alertClicked". */
  public void showAlert(Vector alertdata) {
    UiUtils.post(new ShowAlertTask(this, alertdata));
  }

  public void openUrl(String url) {
    UiUtils.post(new OpenUrlTask(this, url));
  }

  /** Fades the game screen between two alphas (in percent) and back, over and over. */
  public void animateView(int fromAlpha, int toAlpha, int millis) {
    if (!(context instanceof CanvasActivity))
      return;
    CanvasActivity activity = (CanvasActivity) context;
    AnimationSet set = new AnimationSet(true);
    AlphaAnimation fade = new AlphaAnimation(fromAlpha / 100f, toAlpha / 100f);
    fade.setDuration(millis);
    fade.setRepeatMode(Animation.REVERSE);
    fade.setRepeatCount(1);
    set.addAnimation(fade);
    set.setAnimationListener(new RepeatAnimationListener(this, activity.layout, set));
    activity.layout.startAnimation(set);
  }

  /**
   * [id, message, icon, label, callback, ...]: each button calls its own callback; runs on the UI
   * thread.
   */
  public void showAlertWithCallbacks(Vector alerts) {
    CustomDialog dialog = new CustomDialog.Builder(context).setTitle(AppFacade.getString("note")).setIcon(StringUtils.intValue(alerts.get(2))).setMessage(StringUtils.utf8_decode(alerts.get(1))).create();
    for (int i = 3; i + 1 < Math.min(alerts.size(), 9); i += 2) {
      ObjNative callback = (ObjNative) alerts.get(i + 1);
      if (callback != null)
        dialog_callbacks.add(callback);
      String label = StringUtils.utf8_decode(alerts.get(i));
      if (i == 3)
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, label, new AlertButtonListener(this, callback, alerts, 0, i));
      else if (i == 5)
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, label, new AlertButtonListener(this, callback, alerts, 1, i));
      else
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, label, new AlertButtonListener(this, callback, alerts, 2, i));
    }
    dialog.setOnDismissListener(new AlertDismissListener(this, alerts));
    dialog.show();
  }

  public void vibrate(int millis) {
    new VibrateThread(this, (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE), millis).start();
  }

  public void setScore(int score, String boardID) {
    UiUtils.post(new SetScoreTask(this, score, boardID));
  }

  public void updateScore(int score, String boardID) {
    UiUtils.post(new UpdateScoreTask(this, score, boardID));
  }

  public void closeOptionsMenu() {
    UiUtils.post(new CloseOptionsMenuTask(this));
  }

  public void openOptionsMenu() {
    UiUtils.post(new OpenOptionsMenuTask(this));
  }

  public void showWelcome() {
    UiUtils.post(new ShowWelcomeTask(this));
  }

  /** Adds an item to the options menu and returns its index; icon names a game resource or null. */
  public synchronized int addMenuItem(String title, ObjNative action, String icon) {
    menuItems.add(new GameMenuItem(title, action, icon != null ? cache.resourceImage(icon) : null));
    return menuItems.size() - 1;
  }

  public synchronized void addSubMenuItem(int index, String title, ObjNative action) {
    menuItems.get(index).addSubMenu(title, action);
  }

  public synchronized void clearMenu() {
    for (GameMenuItem item : menuItems)
      item.clean();
    menuItems.clear();
  }

  /** Loads a game resource into the sound pool; returns its sound id, 0 when it is missing. */
  public synchronized int loadSound(String source) {
    String path = cache.getFullPath(source);
    if (path == null)
      return 0;
    if (soundPool == null)
      soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
    try {
      // A cached file has an absolute path; a bundled one is an asset name, whose descriptor the pool copies.
      if (path.startsWith("/"))
        return soundPool.load(path, 1);
      try (AssetFileDescriptor asset = context.getAssets().openFd(path)) {
        return soundPool.load(asset, 1);
      }
    } catch (Exception e) {
      Logger.w("Failed to load sound %s: %s", source, e);
      return 0;
    }
  }

  /** Plays a loaded sound at volume percent, loop times more (-1 for ever); returns its play id. */
  public synchronized int playSound(int soundId, int volume, int loop) {
    if (soundPool == null)
      return 0;
    return new SoundEffect(soundPool, soundId, volume / 100f, volume / 100f, 1, loop, 1.0f).getPlayID();
  }

  public synchronized void stopSound(int playId) {
    if (soundPool != null)
      soundPool.stop(playId);
  }

  public void playVideo(String source) {
    if (context instanceof CanvasActivity)
      ((CanvasActivity) context).playVideo(cache.cacheOrBundleFD(source));
  }

  public void stopVideo() {
    if (context instanceof CanvasActivity)
      ((CanvasActivity) context).stopVideo();
  }

  /**
   * Hands the surface, frames and touches to the script while it runs; GL calls come on the GL
   * thread, touches on the UI thread.
   */
  public final class EngineRenderer implements GLSurfaceView.Renderer {
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      synchronized (GameEngine.this) {
        if (state == 1)
          runtime.surfaceCreated(gl);
      }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
      synchronized (GameEngine.this) {
        if (state == 1)
          runtime.surfaceChanged(gl, width, height);
      }
    }

    public void onDrawFrame(GL10 gl) {
      synchronized (GameEngine.this) {
        if (state == 1)
          runtime.drawFrame(gl);
      }
    }

    public void onTouchEvent(MotionEvent event) {
      synchronized (GameEngine.this) {
        if (state == 1)
          runtime.touch(event.getActionMasked(), (int) event.getX(), (int) event.getY());
      }
    }
  }
}
