package com.jalvedex.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

class OpenUrlTask implements Runnable {
  final GameEngine engine;
  final String url;

  OpenUrlTask(GameEngine engine, String url) {
    this.engine = engine;
    this.url = url;
  }

  public void run() {
    // Hands url to the system as a VIEW intent started from engine.context, in a new task when
    // that is not an activity (the wallpaper service).
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
    if (!(this.engine.context instanceof Activity))
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.engine.context.startActivity(intent);
  }
}
