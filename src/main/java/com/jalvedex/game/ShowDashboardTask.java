/*
 * Runnable that finishes the game screen when the engine's context is a CanvasActivity. It then
 * opens the dashboard link from that same context.
 */
package com.jalvedex.game;

import com.jalvedex.core.ActivityLauncher;

class ShowDashboardTask implements Runnable {
  final GameEngine engine;

  ShowDashboardTask(GameEngine engine) {
    this.engine = engine;
  }

  public void run() {
    if ((this.engine.context instanceof CanvasActivity))
      ((CanvasActivity)this.engine.context).finish();
    ActivityLauncher.openPRIALink(this.engine.context, "static_gamesdk_dashboard");
  }
}
