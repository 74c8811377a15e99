package com.jalvedex.game;

class GameEngine$18 implements Runnable {
  final GameEngine engine;

  GameEngine$18(GameEngine engine) {
    this.engine = engine;
  }

  public void run() {
    // Uses the static CanvasActivity.instance, not engine.context, so it must be set.
    CanvasActivity.instance.openOptionsMenu();
  }
}
