/*
 * Holds a page name until run records it with StatsTracker.trackPageView.
 */
package com.jalvedex.web;

import com.jalvedex.core.StatsTracker;

final class TrackPageTask
  implements Runnable
{
  private String pageName;

  TrackPageTask(String pageName)
  {
    this.pageName = pageName;
  }

  public final void run() {
    StatsTracker.trackPageView(this.pageName);
  }
}
