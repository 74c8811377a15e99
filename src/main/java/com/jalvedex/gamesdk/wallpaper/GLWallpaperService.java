/*
 * Provides a live wallpaper whose engines render with OpenGL on a dedicated GLThread. Each
 * WallpaperEngine collects optional EGL helpers, then setRenderer fills the missing ones with
 * defaults, builds the GLThread and starts it. Surface, visibility, offset and touch callbacks are
 * forwarded to that thread or its renderer. Render requests, queued events and exit are signalled
 * by setting flags under the thread's lock and notifying it. GameRenderer relays the GL callbacks
 * to a GameEngine.
 */
package com.jalvedex.gamesdk.wallpaper;

import android.content.Context;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.jalvedex.core.AdCallback;
import com.jalvedex.core.ComponentSizeChooser;
import com.jalvedex.core.EGLConfigChooser;
import com.jalvedex.core.EGLContextFactory;
import com.jalvedex.core.EGLWindowSurfaceFactory;
import com.jalvedex.core.GLThread;
import com.jalvedex.core.Logger;
import com.jalvedex.core.SimpleEGLConfigChooser;
import com.jalvedex.game.GameEngine;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLWallpaperService extends WallpaperService {


  public WallpaperService.Engine onCreateEngine() {
    return new WallpaperEngine();
  }

  /**
   * Adapts renderer callbacks onto a GameEngine, passing draw, surface and touch calls to
   * engine.renderer and wallpaper offsets to the engine's script.
   */
  public static final class GameRenderer {
    private GameEngine engine;

    public GameRenderer(Context context, GameEngine engine) {
      this.engine = engine;
    }

    public final void onDrawFrame(GL10 gl) {
      engine.renderer.onDrawFrame(gl);
    }

    public final void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
      // Offsets are dropped unless engine.state equals 1. The int cast truncates, so an xOffset of
      // 0.555 becomes 55 and 0.5 becomes 50, while pixel offsets pass unchanged.
      if (engine.state != 1)
        return;
      // offsets are passed to the script as percentages
      engine.call("offset", new Object[]{(int) (xOffset * 100.0F), (int) (yOffset * 100.0F), (int) (xOffsetStep * 100.0F),
          (int) (yOffsetStep * 100.0F), xPixelOffset, yPixelOffset});
    }

    public final void onSurfaceChanged(GL10 gl, int width, int height) {
      engine.renderer.onSurfaceChanged(gl, width, height);
    }

    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
      engine.renderer.onSurfaceCreated(gl, config);
    }

    public final void onTouchEvent(MotionEvent event) {
      engine.renderer.onTouchEvent(event);
    }
  }

  public class WallpaperEngine extends Engine {

    /**
     * EGL helpers gathered before setRenderer; any still null there are replaced with defaults and
     * handed to the GLThread.
     */
    private EGLConfigChooser eglConfigChooser;
    private EGLContextFactory eglContextFactory;
    private EGLWindowSurfaceFactory eglWindowSurfaceFactory;
    private AdCallback glWrapper;
    private int debugFlags;
    /**
     * Null until setRenderer runs; the forwarding methods below dereference it, so setRenderer
     * must come first.
     */
    public GLThread glThread;

    public WallpaperEngine() {
      Logger.w("engine new");
    }

    /**
     * Guards the EGL setters: once the render thread exists they throw, because the thread was
     * already built with the earlier helpers.
     */
    private void checkRenderThreadState() {
      if (glThread != null) {
        throw new IllegalStateException(
            "setRenderer has already been called for this instance.");
      }
    }

    public int getDebugFlags() {
      return debugFlags;
    }

    public int getRenderMode() {
      return glThread.getRenderMode();
    }

    public void onCreate(SurfaceHolder surfaceHolder) {
      super.onCreate(surfaceHolder);
      Logger.w("engine create");
    }

    /**
     * Raises exitRequested under the lock and notifies so a waiting render thread wakes, then
     * blocks until it ends. An interrupt during the join ends the wait early and re-sets the
     * interrupt flag.
     */
    public void onDestroy() {
      super.onDestroy();
      GLThread thread = glThread;
      // ask the render thread to exit and wait for it
      synchronized (thread.lock) {
        thread.exitRequested = true;
        thread.lock.notifyAll();
      }
      try {
        thread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      Logger.w("engine destroy");
    }

    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
      glThread.renderer.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
    }

    public void onPause() {
      glThread.onPause();
    }

    public void onResume() {
      glThread.onResume();
    }

    public void onSurfaceChanged(SurfaceHolder h, int format, int width, int height) {

      glThread.onWindowResize(width, height);
      super.onSurfaceChanged(h, format, width, height);
    }


    public void onSurfaceCreated(SurfaceHolder h) {
      glThread.surfaceCreated(h);
      super.onSurfaceCreated(h);
    }


    public void onSurfaceDestroyed(SurfaceHolder h) {
      glThread.surfaceDestroyed();
      super.onSurfaceDestroyed(h);
    }


    public void onTouchEvent(MotionEvent me) {
      glThread.renderer.onTouchEvent(me);
    }


    /**
     * Visible resumes the render thread and hidden pauses it, both before the base class sees the
     * change.
     */
    public void onVisibilityChanged(boolean visible) {
      if (visible) {
        onResume();
      } else {
        onPause();
      }
      super.onVisibilityChanged(visible);
    }

    /**
     * Adds the runnable to the event queue while holding the thread's monitor, then sets
     * eventsQueued under the lock and notifies so the render thread picks it up.
     */
    public void queueEvent(Runnable r) {
      GLThread thread = glThread;
      synchronized (thread) {
        thread.eventQueue.add(r);
        synchronized (thread.lock) {
          thread.eventsQueued = true;
          thread.lock.notifyAll();
        }
      }
    }

    public void requestRender() {
      GLThread thread = glThread;
      synchronized (thread.lock) {
        thread.renderRequested = true;
        thread.lock.notifyAll();
      }
    }


    public void setDebugFlags(int debugFlags) {
      this.debugFlags = debugFlags;
    }

    public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
      setEGLConfigChooser(new ComponentSizeChooser(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize));
    }

    public void setEGLConfigChooser(EGLConfigChooser configChooser) {
      checkRenderThreadState();
      eglConfigChooser = configChooser;
    }

    public void setEGLConfigChooser(boolean needDepth) {
      setEGLConfigChooser(new SimpleEGLConfigChooser(needDepth));
    }

    public void setEGLContextFactory(EGLContextFactory factory) {
      checkRenderThreadState();
      eglContextFactory = factory;
    }

    public void setEGLWindowSurfaceFactory(EGLWindowSurfaceFactory factory) {
      checkRenderThreadState();
      eglWindowSurfaceFactory = factory;
    }


    public void setGLWrapper(AdCallback glWrapper) {
      this.glWrapper = glWrapper;
    }


    /**
     * Only modes 0 and 1 are accepted; others throw before any state changes. Only a switch to
     * mode 1 notifies the thread, so a switch to 0 just sets the field.
     */
    public void setRenderMode(int renderMode) {
      GLThread thread = glThread;
      if (renderMode < 0 || renderMode > 1) {
        throw new IllegalArgumentException("renderMode");
      }
      synchronized (thread.lock) {
        thread.renderMode = renderMode;
        if (renderMode == 1) {
          thread.lock.notifyAll();
        }
      }
    }


    /**
     * Builds and starts the render thread once; a second call throws through
     * checkRenderThreadState. Missing helpers default to a SimpleEGLConfigChooser asking for
     * depth, a plain EGLContextFactory and an EGLWindowSurfaceFactory, while the GL wrapper is
     * passed as set, possibly null.
     */
    public void setRenderer(GLWallpaperService.GameRenderer gameRenderer) {
      checkRenderThreadState();
      if (eglConfigChooser == null) {
        eglConfigChooser = new SimpleEGLConfigChooser(true);
      }
      if (eglContextFactory == null) {
        eglContextFactory = new EGLContextFactory();
      }
      if (eglWindowSurfaceFactory == null) {
        eglWindowSurfaceFactory = new EGLWindowSurfaceFactory();
      }
      glThread = new GLThread(gameRenderer, eglConfigChooser, eglContextFactory, eglWindowSurfaceFactory, glWrapper);
      glThread.start();
    }

  }  // end of WallpaperEngine class
}
