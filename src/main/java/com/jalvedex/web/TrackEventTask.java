package com.jalvedex.web;

import com.jalvedex.core.StatsTracker;

final class TrackEventTask
  implements Runnable
{
  private String category;
  private String action;
  private String label;
  private int value;

  TrackEventTask(String paramString1, String paramString2, String paramString3, int paramInt)
  {
    this.category = paramString1;
    this.action = paramString2;
    this.label = paramString3;
    this.value = paramInt;
  }

  public final void run() {
    StatsTracker.trackEvent(this.category, this.action, this.label, this.value);
  }
}
