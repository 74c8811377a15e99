package com.jalvedex.core;

/**
 * Chooses the configuration closest to 16-bit RGB (5/6/5, no alpha), with a 16-bit depth buffer
 * when asked for, and no stencil.
 */
public class SimpleEGLConfigChooser extends ComponentSizeChooser {
  public SimpleEGLConfigChooser(boolean withDepthBuffer) {
    super(4, 4, 4, 0, withDepthBuffer ? 16 : 0, 0);
    redSize = 5;
    greenSize = 6;
    blueSize = 5;
    closest = true;
  }
}
