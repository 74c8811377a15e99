/*
 * Holds one int, given at construction, in the package-visible addr field.
 */
package com.jalvedex.game;

public class ObjNative {
  int addr;

  public ObjNative(int ptr) {
    this.addr = ptr;
  }
}
