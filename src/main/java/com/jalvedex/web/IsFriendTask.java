/*
 * Looks up in the current session's friend list whether a user id is there, giving 1 if it is
 * found and 0 if not.
 */
package com.jalvedex.web;

import com.jalvedex.core.AppFacade;

import java.util.concurrent.Callable;

final class IsFriendTask
  implements Callable<Integer>
{
  private int userId;

  IsFriendTask(int userId)
  {
    this.userId = userId;
  }

  public final Integer call() throws Exception
  {
    return Integer.valueOf(AppFacade.getSession().getFriends().findByUserID(this.userId) != null ? 1 : 0);
  }
}
