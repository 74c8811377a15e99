/*
 * Lists the session's friends for a web page as one flat JSON array string.
 */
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

  ListFriendsTask(int onlineOnly)
  {
    this.onlineOnly = onlineOnly;
  }

  // Returns a flat array of alternating user id and name entries
  public final String call()
    throws Exception
  {
    // Friends with a null name are skipped; when onlineOnly is above 0, those with state 0 are
    // skipped too. Example: friends (7, "a", state 1) and (9, "b", state 0) with onlineOnly 1 give
    // [7,"a"], and with onlineOnly 0 give [7,"a",9,"b"].
    JSONArray array = new JSONArray();
    List list = AppFacade.getSession().getFriends().toList();
    for (int i = 0; i < list.size(); i++) {
      UserCard card = (UserCard)list.get(i);
      if (card.getName() != null)
        if (this.onlineOnly > 0) {
          if (card.getState() != 0) {
            array.put(card.getUserID());
            array.put(card.getName());
          }
        }
        else {
          array.put(card.getUserID());
          array.put(card.getName());
        }
    }
    return array.length() == 0 ? "[]" : array.toString();
  }
}
