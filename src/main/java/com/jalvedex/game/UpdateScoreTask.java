/*
 * Runnable that forwards a score and board id to SocialManager's updateScore when run.
 */
package com.jalvedex.game;

import com.jalvedex.core.SocialManager;

class UpdateScoreTask implements Runnable {
  final GameEngine engine;
  final int score;
  final String boardID;

  UpdateScoreTask(GameEngine engine, int score, String boardID) {
    this.engine = engine;
    this.score = score;
    this.boardID = boardID;
  }

  public void run() {
    SocialManager.getInstance().updateScore(this.score, this.boardID);
  }
}
