/*
 * Runnable that asks SocialManager to show its welcome screen, then finishes the game screen if
 * the engine runs in a CanvasActivity.
 */
package com.jalvedex.game;

import com.jalvedex.core.AppFacade;
import com.jalvedex.core.SocialManager;

class ShowWelcomeTask implements Runnable {
  final GameEngine engine;

  ShowWelcomeTask(GameEngine engine) {
    this.engine = engine;
  }

  public void run() {
    // Uses the application context rather than the activity, which is finished just after.
    SocialManager.getInstance().showWelcome(AppFacade.getApplicationContext());
    if ((this.engine.context instanceof CanvasActivity))
      ((CanvasActivity)this.engine.context).finish();
  }
}
