package com.jalvedex.game;

class GameEngine$17 implements Runnable {
  final GameEngine engine;

  GameEngine$17(GameEngine engine) {
    this.engine = engine;
  }

  public void run() {
    // Uses the static CanvasActivity.instance, not engine.context, so it must be set.
    CanvasActivity.instance.closeOptionsMenu();
  }
}
