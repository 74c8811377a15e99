package com.jalvedex.game;

import com.jalvedex.core.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * STAND-IN for the game's native script runtime (the part behind GameEngine that ran the game
 * script). It reads the script as plain text, one host call a line: the name of a GameEngine
 * method, or "field.method" for a method of one of the engine's managers (requestManager,
 * paymentManager, newsfeedManager, cache), then its arguments; it runs the lines in order when the
 * script is loaded and logs each with its result. It logs every call, callfunc and other event the
 * engine hands it, so a run shows what the script was told. Nothing more: it keeps no script
 * state, sets no timers and frees nothing.
 *
 * Arguments: 12 (a number), "text" (a string), @name (a script function), null, [a b] (a list),
 * {key value ...} (a map). A line starting with '#' is a comment.
 */
final class ScriptRuntime {
  private final GameEngine engine;
  private final HashMap<String, ObjNative> functions = new HashMap<String, ObjNative>();
  private final HashMap<Integer, String> names = new HashMap<Integer, String>();
  private String line;
  private int pos;
  private int ticks;

  ScriptRuntime(GameEngine engine) {
    this.engine = engine;
  }

  void load(byte[] script) throws Exception {
    for (String text : new String(script, "UTF-8").split("\n")) {
      text = text.trim();
      if (text.length() > 0 && !text.startsWith("#"))
        run(text);
    }
  }

  private void run(String text) {
    try {
      line = text;
      pos = 0;
      String name = word();
      List<Object> args = new ArrayList<Object>();
      while (skipSpaces())
        args.add(value());
      Object target = engine;
      int dot = name.indexOf('.');
      if (dot > 0) {
        Field field = GameEngine.class.getDeclaredField(name.substring(0, dot));
        field.setAccessible(true);
        target = field.get(engine);
        name = name.substring(dot + 1);
      }
      Logger.i("script: %s -> %s", text, show(invoke(target, name, args)));
    } catch (Exception e) {
      Logger.w("script: %s failed: %s", text, e.getCause() != null ? e.getCause() : e);
    }
  }

  private static Object invoke(Object target, String name, List<Object> args) throws Exception {
    for (Method method : target.getClass().getMethods()) {
      Class<?>[] types = method.getParameterTypes();
      if (!method.getName().equals(name) || types.length != args.size())
        continue;
      Object[] values = new Object[types.length];
      try {
        for (int i = 0; i < types.length; i++)
          values[i] = convert(args.get(i), types[i]);
      } catch (RuntimeException e) {
        continue;
      }
      return method.invoke(target, values);
    }
    throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
  }

  /** Turns a parsed argument into the parameter's type; strings reach the script as UTF-8 bytes. */
  private static Object convert(Object arg, Class<?> type) throws RuntimeException {
    if (type == int.class || type == Integer.class)
      return (Integer) arg;
    if (type == long.class)
      return Long.valueOf((Integer) arg);
    if (type == boolean.class)
      return ((Integer) arg) != 0;
    if (type == String.class)
      return arg == null ? null : (String) arg;
    if (type == ObjNative.class)
      return (ObjNative) arg;
    if (type == int[].class) {
      Vector list = (Vector) arg;
      int[] result = new int[list.size()];
      for (int i = 0; i < result.length; i++)
        result[i] = (Integer) list.get(i);
      return result;
    }
    Object value = scriptValue(arg);
    if (value != null && !type.isInstance(value))
      throw new ClassCastException(type.getName());
    return value;
  }

  private static Object scriptValue(Object arg) {
    if (arg instanceof String)
      return ((String) arg).getBytes(java.nio.charset.Charset.forName("UTF-8"));
    if (arg instanceof Vector) {
      Vector result = new Vector();
      for (Object item : (Vector) arg)
        result.add(scriptValue(item));
      return result;
    }
    if (arg instanceof Map) {
      HashMap result = new HashMap();
      for (Object entry : ((Map) arg).entrySet())
        result.put(scriptValue(((Map.Entry) entry).getKey()), scriptValue(((Map.Entry) entry).getValue()));
      return result;
    }
    return arg;
  }

  private boolean skipSpaces() {
    while (pos < line.length() && Character.isWhitespace(line.charAt(pos)))
      pos++;
    return pos < line.length();
  }

  private String word() {
    skipSpaces();
    int start = pos;
    while (pos < line.length() && " \t[]{}\"".indexOf(line.charAt(pos)) < 0)
      pos++;
    return line.substring(start, pos);
  }

  private Object value() {
    skipSpaces();
    char c = line.charAt(pos);
    if (c == '"') {
      int end = line.indexOf('"', pos + 1);
      String text = line.substring(pos + 1, end);
      pos = end + 1;
      return text;
    }
    if (c == '[' || c == '{') {
      pos++;
      Vector items = new Vector();
      while (skipSpaces() && line.charAt(pos) != (c == '[' ? ']' : '}'))
        items.add(value());
      pos++;
      if (c == '[')
        return items;
      HashMap map = new HashMap();
      for (int i = 0; i + 1 < items.size(); i += 2)
        map.put(items.get(i), items.get(i + 1));
      return map;
    }
    String word = word();
    if (word.equals("null"))
      return null;
    if (word.startsWith("@"))
      return function(word.substring(1));
    return Integer.valueOf(word);
  }

  private ObjNative function(String name) {
    ObjNative func = functions.get(name);
    if (func == null) {
      func = new ObjNative(functions.size() + 1);
      functions.put(name, func);
      names.put(func.addr, name);
    }
    return func;
  }

  /** Script values as text: strings quoted, functions as @name, maps sorted by key. */
  private String show(Object value) {
    if (value instanceof ObjNative)
      return "@" + names.get(((ObjNative) value).addr);
    if (value instanceof byte[])
      return '"' + new String((byte[]) value, java.nio.charset.Charset.forName("UTF-8")) + '"';
    if (value instanceof String)
      return '"' + (String) value + '"';
    if (value instanceof List) {
      StringBuilder text = new StringBuilder("[");
      for (Object item : (List) value)
        text.append(text.length() > 1 ? ", " : "").append(show(item));
      return text.append(']').toString();
    }
    if (value instanceof Map) {
      TreeMap<String, String> sorted = new TreeMap<String, String>();
      for (Object entry : ((Map) value).entrySet())
        sorted.put(show(((Map.Entry) entry).getKey()), show(((Map.Entry) entry).getValue()));
      return sorted.toString();
    }
    if (value instanceof int[])
      return Arrays.toString((int[]) value);
    return String.valueOf(value);
  }

  private String showArgs(Object[] args) {
    return args == null ? "()" : "(" + show(Arrays.asList(args)).replaceAll("^\\[|\\]$", "") + ")";
  }

  Object call(String function, Object[] args) {
    Logger.i("script: call %s%s", function, showArgs(args));
    return null;
  }

  Object callfunc(ObjNative func, Object[] args) {
    Logger.i("script: callfunc %s%s", show(func), showArgs(args));
    return null;
  }

  /** Nothing is ever freed, so marking keeps nothing. */
  void mark(Object value) {
  }

  /** One step of the script: the stand-in only runs a marking pass over what Java holds. */
  void tick() {
    if (ticks++ == 0)
      Logger.i("script: ticking");
    engine.touchCallbacks();
  }

  long nextTimer(long deadline) {
    return deadline;
  }

  void runTimers(long now) {
  }

  void requestResponsed(String key, int status) {
    Logger.i("script: requestResponsed %s %d", key, status);
  }

  void addResTable(String key, byte[] data) {
    Logger.i("script: addResTable %s %d bytes", key, data == null ? -1 : data.length);
  }

  void surfaceCreated(GL10 gl) {
    Logger.i("script: surfaceCreated");
  }

  void surfaceChanged(GL10 gl, int width, int height) {
    Logger.i("script: surfaceChanged %d %d", width, height);
  }

  void drawFrame(GL10 gl) {
    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
  }

  void touch(int action, int x, int y) {
    Logger.i("script: touch %d %d %d", action, x, y);
  }

  void cleanup() {
    Logger.i("script: cleanup");
  }

  void toggleStatus(int status, int arg) {
    Logger.i("script: toggleStatus %d %d", status, arg);
  }

  void setBreakpoints(int[] pcs) {
    Logger.i("script: setBreakpoints %s", Arrays.toString(pcs));
  }

  void clearBreakpoints(int[] pcs) {
    Logger.i("script: clearBreakpoints %s", Arrays.toString(pcs));
  }

  String getData(int index) {
    Logger.i("script: getData %d", index);
    return "";
  }

  String getStack() {
    Logger.i("script: getStack");
    return "";
  }
}
