/*
 * Runnable that opens the options menu of the current static CanvasActivity instance when run.
 */
package com.jalvedex.game;

class OpenOptionsMenuTask implements Runnable {
  final GameEngine engine;

  OpenOptionsMenuTask(GameEngine engine) {
    this.engine = engine;
  }

  public void run() {
    CanvasActivity.instance.openOptionsMenu();
  }
}
