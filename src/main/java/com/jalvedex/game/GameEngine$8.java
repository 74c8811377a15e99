package com.jalvedex.game;

import android.content.Intent;
import android.net.Uri;

class GameEngine$8 implements Runnable {
  final GameEngine engine;
  final String url;

  GameEngine$8(GameEngine engine, String url) {
    this.engine = engine;
    this.url = url;
  }

  public void run() {
    // Hands url to the system as a VIEW intent started from engine.context.
    this.engine.context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.url)));
  }
}
