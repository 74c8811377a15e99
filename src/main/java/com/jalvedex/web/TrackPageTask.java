package com.jalvedex.web;

import com.jalvedex.core.Analytics;

final class TrackPageTask
  implements Runnable
{
  private String pageName;

  TrackPageTask(String paramString)
  {
    this.pageName = paramString;
  }

  public final void run() {
    Analytics.trackPageView(this.pageName);
  }
}
