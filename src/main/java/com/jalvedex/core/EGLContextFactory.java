package com.jalvedex.core;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates and destroys the GL ES 1.x context the wallpaper renders in.
 */
public class EGLContextFactory {
  public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
    return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
  }

  public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
    egl.eglDestroyContext(display, context);
  }
}
