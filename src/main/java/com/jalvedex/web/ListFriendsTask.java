package com.jalvedex.web;

import com.jalvedex.core.AppFacade;
import com.jalvedex.core.UserCard;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;

final class ListFriendsTask
  implements Callable<String>
{
  private int onlineOnly;

  ListFriendsTask(int paramInt)
  {
    this.onlineOnly = paramInt;
  }

  // Returns a flat array of alternating user id and name entries
  public final String call()
    throws Exception
  {
    JSONArray localJSONArray = new JSONArray();
    List localList = AppFacade.getSession().getFriends().toList();
    for (int i = 0; i < localList.size(); i++) {
      UserCard localUserCard = (UserCard)localList.get(i);
      if (localUserCard.getName() != null)
        if (this.onlineOnly > 0) {
          if (localUserCard.getState() != 0) {
            localJSONArray.put(localUserCard.getUserID());
            localJSONArray.put(localUserCard.getName());
          }
        }
        else {
          localJSONArray.put(localUserCard.getUserID());
          localJSONArray.put(localUserCard.getName());
        }
    }
    String localString2;
    if (localJSONArray.length() == 0)
    {
      String localString1 = "[]";
      localString2 = localString1;
    }
    else
    {
      localString2 = localJSONArray.toString();
    }
    return localString2;
  }
}
