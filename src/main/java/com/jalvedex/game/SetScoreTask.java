/*
 * Runnable that forwards a score and board id to SocialManager's setScore when run.
 */
package com.jalvedex.game;

import com.jalvedex.core.SocialManager;

class SetScoreTask implements Runnable {
  final GameEngine engine;
  final int score;
  final String boardID;

  SetScoreTask(GameEngine engine, int score, String boardID) {
    this.engine = engine;
    this.score = score;
    this.boardID = boardID;
  }

  public void run() {
    SocialManager.getInstance().setScore(this.score, this.boardID);
  }
}
