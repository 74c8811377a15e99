/*
 * Thread that calls vibrate for millis milliseconds, so the request is made off the starting
 * thread.
 */
package com.jalvedex.game;

import android.os.Vibrator;

class VibrateThread extends Thread {
  final GameEngine engine;
  final Vibrator vibrator;
  final int millis;

  VibrateThread(GameEngine engine, Vibrator vibrator, int millis) {
    this.engine = engine;
    this.vibrator = vibrator;
    this.millis = millis;
  }

  public void run() {
    this.vibrator.vibrate(this.millis);
  }
}
