package com.jalvedex.core;

/** A parsed property list, as handed to AdCallback.onPListParseDone. */
public class PList {
}
