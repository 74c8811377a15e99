/*
 * Picks an EGL configuration for a GL surface from the sizes given to the constructor. It asks EGL
 * for every configuration that matches the attribute list. It drops those short of the depth or
 * stencil size, then keeps the one whose colour sizes differ least from the request.
 */
package com.jalvedex.core;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses a configuration with exactly the given red, green, blue and alpha sizes and at least the
 * given depth and stencil sizes; null when there is none.
 */
public class ComponentSizeChooser implements EGLConfigChooser {
  protected int redSize;
  protected int greenSize;
  protected int blueSize;
  protected int alphaSize;
  protected int depthSize;
  protected int stencilSize;
  /** Whether a configuration whose colour sizes only come closest will do. */
  protected boolean closest = false;
  private int[] spec;

  public ComponentSizeChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
    this.redSize = redSize;
    this.greenSize = greenSize;
    this.blueSize = blueSize;
    this.alphaSize = alphaSize;
    this.depthSize = depthSize;
    this.stencilSize = stencilSize;
    // The attribute list for eglChooseConfig, built once as key/value pairs and ended by EGL_NONE
    // as EGL requires.
    spec = new int[] { EGL10.EGL_RED_SIZE, redSize, EGL10.EGL_GREEN_SIZE, greenSize, EGL10.EGL_BLUE_SIZE, blueSize,
        EGL10.EGL_ALPHA_SIZE, alphaSize, EGL10.EGL_DEPTH_SIZE, depthSize, EGL10.EGL_STENCIL_SIZE, stencilSize, EGL10.EGL_NONE };
  }

  public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
    int[] count = new int[1];
    // The first call passes no array and only learns how many configurations match, so the second
    // call can size its array.
    if (!egl.eglChooseConfig(display, spec, null, 0, count) || count[0] <= 0)
      return null;
    EGLConfig[] configs = new EGLConfig[count[0]];
    if (!egl.eglChooseConfig(display, spec, configs, configs.length, count))
      return null;
    EGLConfig best = null;
    int bestDistance = Integer.MAX_VALUE;
    for (int i = 0; i < count[0]; i++) {
      EGLConfig config = configs[i];
      // Depth and stencil are only minimums, so extra bits there are accepted without cost.
      if (config == null || value(egl, display, config, EGL10.EGL_DEPTH_SIZE) < depthSize
          || value(egl, display, config, EGL10.EGL_STENCIL_SIZE) < stencilSize)
        continue;
      // For a request of 5,6,5,0 and a configuration of 8,8,8,8, the distance is 3+2+3+8 = 16.
      // Because the test below is strict, the first configuration at the lowest distance wins
      // ties.
      int distance = Math.abs(value(egl, display, config, EGL10.EGL_RED_SIZE) - redSize)
          + Math.abs(value(egl, display, config, EGL10.EGL_GREEN_SIZE) - greenSize)
          + Math.abs(value(egl, display, config, EGL10.EGL_BLUE_SIZE) - blueSize)
          + Math.abs(value(egl, display, config, EGL10.EGL_ALPHA_SIZE) - alphaSize);
      if (distance < bestDistance) {
        best = config;
        bestDistance = distance;
      }
    }
    // Without closest, anything but an exact colour match gives null.
    return bestDistance == 0 || closest ? best : null;
  }

  private static int value(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
    int[] value = new int[1];
    // An attribute that cannot be read counts as 0, so such a configuration fails any non-zero
    // depth or stencil minimum.
    return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
  }
}
