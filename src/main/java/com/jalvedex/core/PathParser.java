package com.jalvedex.core;

/**
 * A cursor over SVG path data: command letters are read by the caller at pos, numbers with
 * nextFloat.
 */
final class PathParser {
  private String text;
  int pos;

  PathParser(String text, int pos) {
    this.text = text;
    this.pos = pos;
  }

  /** Skips spaces and commas. */
  void skipWhitespace() {
    while (pos < text.length() && (Character.isWhitespace(text.charAt(pos)) || text.charAt(pos) == ','))
      pos++;
  }

  void advance() {
    if (pos < text.length())
      pos++;
  }

  /**
   * Reads one number ([+-]digits[.digits][e[+-]digits]) and the separators after it; a sign or a
   * second '.' starts the next number. Returns 0 where there is no number.
   */
  float nextFloat() {
    skipWhitespace();
    int start = pos;
    if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
      pos++;
    boolean dot = false;
    while (pos < text.length()) {
      char c = text.charAt(pos);
      if (c >= '0' && c <= '9') {
        pos++;
      } else if (c == '.' && !dot) {
        dot = true;
        pos++;
      } else if ((c == 'e' || c == 'E') && pos > start) {
        pos++;
        if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
          pos++;
      } else {
        break;
      }
    }
    float value = 0;
    try {
      value = Float.parseFloat(text.substring(start, pos));
    } catch (NumberFormatException e) {
      Logger.w("bad number in path data at %d", start);
    }
    skipWhitespace();
    return value;
  }
}
