/*
 * Runs a render loop on a dedicated thread. Callbacks from the wallpaper engine set flags under
 * lock and wake the loop. Each pass, the loop first runs any queued runnables, then waits until
 * drawing is possible and needed. It copies the size and flags, builds EGL on demand through the
 * injected chooser and factories, and calls the renderer outside the lock. The loop ends on
 * exitRequested or an interrupt, and run then releases the surface and EGL.
 */
package com.jalvedex.core;

import android.view.SurfaceHolder;

import com.jalvedex.gamesdk.wallpaper.GLWallpaperService;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * The live wallpaper's render thread. It owns the EGL display, context and window surface and
 * draws through the renderer while the surface is there and the wallpaper is shown and sized.
 * Every flag changes under lock, followed by lock.notifyAll(). Queued events are added under this
 * thread's monitor before lock is taken, so this thread never takes its monitor holding lock.
 * When EGL cannot be set up it waits quietly for a new surface.
 */
public final class GLThread extends Thread {
  public final Object lock = new Object();
  /**
   * Read only inside the wait loop under lock; once set, loop returns and run's finally block
   * tears EGL down.
   */
  public boolean exitRequested;
  /**
   * Guarded by this thread's monitor, not by lock; loop swaps its contents out before running
   * them.
   */
  public ArrayList<Runnable> eventQueue = new ArrayList<Runnable>();
  /**
   * Wakes the waiting loop so it goes back to the top and drains eventQueue.
   */
  public boolean eventsQueued;
  public boolean renderRequested;
  /** 0 draws when asked, 1 draws continuously. */
  public int renderMode = 1;
  public GLWallpaperService.GameRenderer renderer;
  public volatile boolean paused;
  public volatile boolean hasSurface;
  public volatile boolean visible;
  public volatile int width;
  public volatile int height;
  /**
   * Makes the next frame call onSurfaceChanged; cleared when loop copies the size.
   */
  private boolean sizeChanged;
  /**
   * Set when createSurface fails and only cleared by surfaceCreated, so a failed setup idles the
   * loop until a new surface arrives.
   */
  private boolean eglFailed;
  private SurfaceHolder holder;
  private EGLConfigChooser configChooser;
  private EGLContextFactory contextFactory;
  private EGLWindowSurfaceFactory surfaceFactory;
  private AdCallback glWrapper;
  private EGL10 egl;
  private EGLDisplay display;
  private EGLConfig config;
  /**
   * Null means EGL must be set up from scratch on the next createSurface, including a new display
   * and config.
   */
  private EGLContext context;
  /**
   * Non-null exactly while the loop holds a window surface; surfaceDestroyed polls it.
   */
  private EGLSurface surface;

  public GLThread(GLWallpaperService.GameRenderer renderer, EGLConfigChooser chooser, EGLContextFactory contextFactory,
      EGLWindowSurfaceFactory surfaceFactory, AdCallback glWrapper) {
    this.renderer = renderer;
    this.configChooser = chooser;
    this.contextFactory = contextFactory;
    this.surfaceFactory = surfaceFactory;
    this.glWrapper = glWrapper;
  }

  public int getRenderMode() {
    synchronized (lock) {
      return renderMode;
    }
  }

  public void onPause() {
    synchronized (lock) {
      paused = true;
      visible = false;
      lock.notifyAll();
    }
  }

  public void onResume() {
    synchronized (lock) {
      paused = false;
      visible = true;
      renderRequested = true;
      lock.notifyAll();
    }
  }

  public void onWindowResize(int w, int h) {
    synchronized (lock) {
      width = w;
      height = h;
      sizeChanged = true;
      renderRequested = true;
      lock.notifyAll();
    }
  }

  public void surfaceCreated(SurfaceHolder holder) {
    synchronized (lock) {
      this.holder = holder;
      hasSurface = true;
      eglFailed = false;
      lock.notifyAll();
    }
  }

  /** Returns once this thread has let go of the window surface. */
  public void surfaceDestroyed() {
    synchronized (lock) {
      hasSurface = false;
      lock.notifyAll();
      // The loop sees hasSurface false and releases the surface, then notifies; the 100 ms timeout
      // rechecks isAlive in case the thread died without notifying. On interrupt it restores the
      // flag and returns early, possibly before the surface is gone.
      while (surface != null && isAlive()) {
        try {
          lock.wait(100);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  public void run() {
    setName("GLThread " + getId());
    try {
      // An InterruptedException from lock.wait ends the thread like a normal exit.
      loop();
    } catch (InterruptedException e) {
      // asked to end
    } finally {
      synchronized (lock) {
        // Done under lock and followed by notifyAll so a caller blocked in surfaceDestroyed sees
        // surface become null.
        releaseSurface();
        releaseEgl();
        lock.notifyAll();
      }
    }
  }

  private void loop() throws InterruptedException {
    GL10 gl = null;
    boolean created = false;
    while (true) {
      ArrayList<Runnable> events = null;
      // The queue is copied and cleared under this monitor, then run with no monitor held, so a
      // runnable may queue further events without deadlock.
      synchronized (this) {
        if (!eventQueue.isEmpty()) {
          events = new ArrayList<Runnable>(eventQueue);
          eventQueue.clear();
        }
      }
      if (events != null) {
        for (Runnable event : events)
          event.run();
        // Re-checks the queue before waiting, so every queued runnable runs before the next frame.
        continue;
      }
      int w;
      int h;
      boolean changed;
      synchronized (lock) {
        while (true) {
          if (exitRequested)
            return;
          // An event wakeup breaks out of the wait; with no usable surface the check below sends
          // control back to drain the queue, otherwise a frame is also drawn.
          if (eventsQueued) {
            eventsQueued = false;
            break;
          }
          // Releasing here is what lets surfaceDestroyed return while the loop is otherwise idle.
          if (!hasSurface && surface != null) {
            releaseSurface();
            lock.notifyAll();
          }
          // Drawing needs a surface, not paused, a positive size and no EGL failure, plus a
          // reason. In mode 0 with an existing surface and nothing requested, the loop keeps
          // waiting. A null surface counts as a reason because it must be created.
          if (hasSurface && !paused && width > 0 && height > 0 && !eglFailed
              && (renderMode == 1 || renderRequested || sizeChanged || surface == null))
            break;
          lock.wait();
        }
        if (!hasSurface || paused || eglFailed)
          continue;
        // The size and flags are copied under lock so the renderer calls below can run without
        // holding it.
        w = width;
        h = height;
        changed = sizeChanged;
        sizeChanged = false;
        renderRequested = false;
        if (surface == null) {
          // On failure releaseSurface also drops a surface whose eglMakeCurrent failed; context
          // and display are kept for the next attempt.
          if (!createSurface()) {
            Logger.w("GLThread: no EGL surface");
            eglFailed = true;
            releaseSurface();
            continue;
          }
          // A non-null glWrapper supplies the GL object, otherwise the context's own GL is used.
          gl = (GL10) (glWrapper != null ? glWrapper.wrap() : context.getGL());
          created = true;
          // A new surface always gets onSurfaceCreated followed by onSurfaceChanged before its
          // first onDrawFrame.
          changed = true;
        }
      }
      if (created) {
        renderer.onSurfaceCreated(gl, config);
        created = false;
      }
      if (changed)
        renderer.onSurfaceChanged(gl, w, h);
      renderer.onDrawFrame(gl);
      // eglGetError is only read when the swap failed. On a lost context both surface and context
      // are released, so the next pass rebuilds everything through createSurface.
      if (!egl.eglSwapBuffers(display, surface) && egl.eglGetError() == EGL11.EGL_CONTEXT_LOST) {
        synchronized (lock) {
          releaseSurface();
          releaseEgl();
        }
      }
    }
  }

  /** Sets up EGL once and a window surface on the holder; false when either fails. */
  private boolean createSurface() {
    if (context == null) {
      // Full setup happens only when there is no context: fetch EGL, initialize the default
      // display, choose a config, create a context.
      egl = (EGL10) EGLContext.getEGL();
      display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
      if (display == null || display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2]))
        return false;
      config = configChooser.chooseConfig(egl, display);
      if (config == null)
        return false;
      context = contextFactory.createContext(egl, display, config);
      if (context == null || context == EGL10.EGL_NO_CONTEXT) {
        context = null;
        return false;
      }
    }
    // With an existing context only a new window surface is made on the current holder.
    surface = surfaceFactory.createWindowSurface(egl, display, config, holder);
    if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
      surface = null;
      return false;
    }
    // The result decides success; a false return leaves surface set, which the caller then
    // releases.
    return egl.eglMakeCurrent(display, surface, surface, context);
  }

  private void releaseSurface() {
    if (surface != null) {
      // Unbinds the context from the surface before destroying it.
      egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
      surfaceFactory.destroySurface(egl, display, surface);
      surface = null;
    }
  }

  private void releaseEgl() {
    // The config is kept; it is replaced on the next full setup.
    if (context != null) {
      contextFactory.destroyContext(egl, display, context);
      context = null;
    }
    if (display != null && display != EGL10.EGL_NO_DISPLAY)
      egl.eglTerminate(display);
    display = null;
  }
}
