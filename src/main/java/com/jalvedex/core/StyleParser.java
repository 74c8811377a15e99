package com.jalvedex.core;

import java.util.HashMap;

/**
 * The name:value pairs of an inline CSS style attribute ("fill:#f00; stroke-width:2").
 */
final class StyleParser {
  private HashMap<String, String> values = new HashMap<String, String>();

  StyleParser(String style) {
    for (String part : style.split(";")) {
      int colon = part.indexOf(':');
      if (colon > 0)
        values.put(part.substring(0, colon).trim(), part.substring(colon + 1).trim());
    }
  }

  /** The value of name, or null. */
  String getValue(String name) {
    return values.get(name);
  }
}
