package com.jalvedex.core;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks the EGL configuration the wallpaper's GL thread renders with; null when none fits.
 */
public interface EGLConfigChooser {
  EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
}
