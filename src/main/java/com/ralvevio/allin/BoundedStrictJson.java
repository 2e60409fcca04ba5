/*
 * Checks that a string holds exactly one strict JSON value and throws IllegalArgumentException
 * otherwise, using recursive descent over a shared cursor i. run parses one value and then allows
 * only whitespace to remain. value dispatches on the first character, and str reads and unescapes
 * strings. Nesting depth and the total count of values are capped, and duplicate object keys are
 * rejected.
 */
package com.ralvevio.allin;

final class BoundedStrictJson {
  private final String s;
  private int i;
  private int nodes;

  BoundedStrictJson(String source) {
    s = source;
  }

  void run() {
    value(0);
    ws();
    if (i != s.length()) fail();
  }

  private void fail() {
    throw new IllegalArgumentException("invalid strict JSON");
  }

  private void ws() {
    while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
  }

  private boolean take(char c) {
    ws();
    if (i < s.length() && s.charAt(i) == c) {
      i++;
      return true;
    }
    return false;
  }

  private void value(int depth) {
    // depth starts at 0 and fails above 48, so at most 49 nested containers are accepted. nodes
    // counts every value across the whole document.
    if (depth > 48 || ++nodes > 100_000) fail();
    ws();
    if (i >= s.length()) fail();
    char c = s.charAt(i);
    if (c == '{') {
      i++;
      java.util.HashSet<String> names = new java.util.HashSet<>();
      if (take('}')) return;
      do {
        ws();
        String name = str();
        if (!names.add(name) || !take(':')) fail();
        value(depth + 1);
        if (take('}')) return;
      } while (take(','));
      fail();
    } else if (c == '[') {
      i++;
      if (take(']')) return;
      do {
        value(depth + 1);
        if (take(']')) return;
      } while (take(','));
      fail();
    } else if (c == '"') {
      str();
    } else {
      // Literals and numbers run up to the next delimiter and must then match as a whole: 01 and
      // 1. fail, while -0.5e+3 passes.
      int start = i;
      while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
      String token = s.substring(start, i);
      if (!token.equals("true")
          && !token.equals("false")
          && !token.equals("null")
          && !token.matches("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")) {
        fail();
      }
    }
  }

  private String str() {
    if (i >= s.length() || s.charAt(i++) != '"') fail();
    StringBuilder value = new StringBuilder();
    while (i < s.length()) {
      char c = s.charAt(i++);
      if (c == '"') return value.toString();
      if (c < 0x20) fail();
      if (c == '\\') {
        if (i >= s.length()) fail();
        c = s.charAt(i++);
        if (c == 'u') {
          if (i + 4 > s.length()) fail();
          int code = 0;
          for (int k = 0; k < 4; k++) {
            int d = Character.digit(s.charAt(i++), 16);
            if (d < 0) fail();
            code = (code << 4) | d;
          }
          c = (char) code;
        } else {
          int index = "\"\\/bfnrt".indexOf(c);
          if (index < 0) fail();
          c = "\"\\/\b\f\n\r\t".charAt(index);
        }
      }
      value.append(c);
    }
    fail();
    return null;
  }
}
