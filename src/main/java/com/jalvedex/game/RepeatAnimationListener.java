/*
 * Animation listener that starts an AnimationSet on a view again each time an animation it listens
 * to ends, so the set can play in a loop.
 */
package com.jalvedex.game;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

class RepeatAnimationListener implements Animation.AnimationListener {
  final GameEngine engine;
  final View view;
  final AnimationSet set;

  RepeatAnimationListener(GameEngine engine, View view, AnimationSet set) {
    this.engine = engine;
    this.view = view;
    this.set = set;
  }

  /**
   * Restarting from the end callback is what makes it loop; repeat and start events need no
   * action.
   */
  public void onAnimationEnd(Animation animation) {
    this.view.startAnimation(this.set);
  }

  public void onAnimationRepeat(Animation animation) {
  }

  public void onAnimationStart(Animation animation) {
  }
}
