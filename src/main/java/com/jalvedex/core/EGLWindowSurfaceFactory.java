/*
 * Wraps eglCreateWindowSurface and eglDestroySurface. GLThread passes its SurfaceHolder as the
 * native window and checks the result for null or EGL_NO_SURFACE itself.
 */
package com.jalvedex.core;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Creates and destroys the window surface on the wallpaper's surface holder.
 */
public class EGLWindowSurfaceFactory {
  public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
    // No attribute list is passed, so the surface gets EGL's default window attributes.
    return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
  }

  public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
    egl.eglDestroySurface(display, surface);
  }
}
