/*
 * Runnable that closes the options menu of the current static CanvasActivity instance when run.
 */
package com.jalvedex.game;

class CloseOptionsMenuTask implements Runnable {
  final GameEngine engine;

  CloseOptionsMenuTask(GameEngine engine) {
    this.engine = engine;
  }

  public void run() {
    CanvasActivity.instance.closeOptionsMenu();
  }
}
