/*
 * Holds an offer's description, link and pid, which are fixed at construction, and an ItemDelegate
 * that setDelegate can replace later.
 */
package com.jalvedex.core;

public class OfferItem {
  private String description;
  private String link;
  private int pid;
  private ItemDelegate delegate;
  
  public OfferItem(String description, String link, int pid, ItemDelegate delegate){
    this.description = description;
    this.link = link;
    this.pid = pid;
    this.delegate = delegate;
  }
  public ItemDelegate getDelegate() {
    return delegate;
  }
  
  public String getDescription() {
    return description;
  }
  
  public String getLink() {
    return link;
  }
  
  public int getPid() {
    return pid;
  }
  
  public void setDelegate(ItemDelegate delegate) {
    this.delegate = delegate;
  }
}
