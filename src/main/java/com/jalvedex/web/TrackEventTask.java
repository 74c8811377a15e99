/*
 * Holds one event's category, action, label and value until run hands them to
 * StatsTracker.trackEvent, so the call can be queued on another thread.
 */
package com.jalvedex.web;

import com.jalvedex.core.StatsTracker;

final class TrackEventTask
  implements Runnable
{
  private String category;
  private String action;
  private String label;
  private int value;

  TrackEventTask(String category, String action, String label, int value)
  {
    this.category = category;
    this.action = action;
    this.label = label;
    this.value = value;
  }

  public final void run() {
    StatsTracker.trackEvent(this.category, this.action, this.label, this.value);
  }
}
