package com.jalvedex.web;

import com.jalvedex.core.StatsTracker;

final class TrackPageTask
  implements Runnable
{
  private String pageName;

  TrackPageTask(String paramString)
  {
    this.pageName = paramString;
  }

  public final void run() {
    StatsTracker.trackPageView(this.pageName);
  }
}
