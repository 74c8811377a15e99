/*
 * Turns SAX parse events for an SVG document into drawing calls recorded on a Picture. Every start
 * tag pushes a state that merges the element's style with its parent's, and the matching end tag
 * pops it. The first svg element starts recording at a size taken from width and height or the
 * viewBox, and maps the viewBox into that size. Shapes become Paths that are transformed by the
 * state and then filled and stroked, while text gathered between a text element's tags is drawn
 * when that element ends. Closing the outermost element ends the recording, and limits grows to
 * cover everything drawn.
 */
package com.jalvedex.core;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Records an SVG document into a Picture: the basic shapes, paths and text, with nested groups,
 * transforms, fill and stroke colours, opacities, stroke widths and dashes, from attributes or the
 * style attribute.
 */
final class SvgHandler extends DefaultHandler {
  /**
   * Matches one transform function at a time: "translate(10,5) rotate(30)" yields two matches,
   * which are applied in order.
   */
  private static final Pattern TRANSFORM = Pattern.compile("[a-zA-Z]+\\([^)]*\\)");
  /** The document box from the svg element's width and height, or its viewBox. */
  RectF bounds;
  /** The box of everything drawn; infinite while nothing is. */
  RectF limits = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
  boolean flatMode;
  private Picture picture;
  /**
   * Stays null until the root svg element begins recording, and shapes seen before then are
   * skipped.
   */
  private Canvas canvas;
  private Integer searchColor;
  private Integer replaceColor;
  /**
   * Holds one entry for each open element, so pushes and pops must stay paired.
   */
  private LinkedList<SvgState> states = new LinkedList<SvgState>();
  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Non-null only between a text start tag and its end tag; character data anywhere else is
   * dropped.
   */
  private StringBuilder text;

  SvgHandler(Picture picture) {
    this.picture = picture;
  }

  /** Draws replaceColor wherever a fill or stroke is searchColor; nulls swap nothing. */
  void setColorSwap(Integer searchColor, Integer replaceColor) {
    this.searchColor = searchColor;
    this.replaceColor = replaceColor;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    String name = localName.length() > 0 ? localName : qName;
    // The state is pushed before any early return, so the removeLast in endElement always has an
    // entry to pop, even for skipped or unknown elements.
    SvgState state = push(new StyleAttributes(attributes), attributes);
    if (name.equals("svg")) {
      // Only the first svg element starts recording, and nested svg elements only add a state.
      if (canvas == null)
        begin(attributes, state);
      return;
    }
    if (canvas == null || !state.visible)
      return;
    Path path = new Path();
    if (name.equals("rect")) {
      float x = number("x", attributes);
      float y = number("y", attributes);
      // A missing attribute counts as 0, so a rect with no width or height draws nothing visible.
      path.addRect(x, y, x + number("width", attributes), y + number("height", attributes), Path.Direction.CW);
    } else if (name.equals("circle")) {
      path.addCircle(number("cx", attributes), number("cy", attributes), number("r", attributes), Path.Direction.CW);
    } else if (name.equals("ellipse")) {
      float cx = number("cx", attributes);
      float cy = number("cy", attributes);
      float rx = number("rx", attributes);
      float ry = number("ry", attributes);
      path.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);
    } else if (name.equals("line")) {
      path.moveTo(number("x1", attributes), number("y1", attributes));
      path.lineTo(number("x2", attributes), number("y2", attributes));
    } else if (name.equals("polygon") || name.equals("polyline")) {
      FloatList points = SvgCache.SvgRequest.getNumberParseAttr("points", attributes);
      // Fewer than two numbers draws nothing, and an odd trailing number is ignored by the i + 1
      // bound: "0,0 10,0 10,10 5" gives three points.
      if (points == null || points.values.size() < 2)
        return;
      path.moveTo(points.values.get(0), points.values.get(1));
      for (int i = 2; i + 1 < points.values.size(); i += 2)
        path.lineTo(points.values.get(i), points.values.get(i + 1));
      if (name.equals("polygon"))
        path.close();
    } else if (name.equals("path")) {
      String d = SvgCache.SvgRequest.getStringAttr("d", attributes);
      if (d == null)
        return;
      path = SvgCache.SvgRequest.parsePath(d);
    } else {
      // Groups and other unknown elements draw nothing themselves, and only text starts collecting
      // characters.
      if (name.equals("text"))
        text = new StringBuilder();
      return;
    }
    draw(path, state);
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    if (text != null)
      text.append(ch, start, length);
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    String name = localName.length() > 0 ? localName : qName;
    // The popped state belongs to the element that is closing, so text is drawn with its own
    // element's style and position.
    SvgState state = states.removeLast();
    if (name.equals("text") && text != null) {
      drawText(text.toString().trim(), state);
      text = null;
    } else if (name.equals("svg") && states.isEmpty() && canvas != null) {
      picture.endRecording();
    }
  }

  /** The root svg element: sizes the picture, and maps its viewBox onto it. */
  private void begin(Attributes attributes, SvgState state) {
    FloatList box = SvgCache.SvgRequest.getNumberParseAttr("viewBox", attributes);
    boolean hasBox = box != null && box.values.size() == 4;
    // Without a width attribute the viewBox width is used, and without either the width is 0.
    float width = SvgCache.SvgRequest.getFloatAttr("width", attributes, hasBox ? box.values.get(2) : 0f);
    float height = SvgCache.SvgRequest.getFloatAttr("height", attributes, hasBox ? box.values.get(3) : 0f);
    bounds = new RectF(0, 0, width, height);
    if (hasBox) {
      Matrix matrix = new Matrix();
      // The translate comes first and the scale after it: viewBox "0 0 100 50" in a 200 by 100 box
      // scales by 2, mapping (50,25) to (100,50), and the svg element's own transform follows.
      matrix.setTranslate(-box.values.get(0), -box.values.get(1));
      matrix.postScale(width / box.values.get(2), height / box.values.get(3));
      if (state.transform != null)
        matrix.postConcat(state.transform);
      state.transform = matrix;
    }
    // Rounding up keeps a fractional document size from clipping the last pixel row or column.
    canvas = picture.beginRecording((int) Math.ceil(width), (int) Math.ceil(height));
  }

  /** The element's state: its own style over the inherited one, its transform after the parent's. */
  private SvgState push(StyleAttributes style, Attributes attributes) {
    SvgState parent = states.isEmpty() ? null : states.getLast();
    SvgState own = new SvgState();
    // A hidden parent hides every descendant, whatever the child's own visibility says.
    own.visible = (parent == null || parent.visible) && !"hidden".equals(style.getAttribute("visibility"))
        && !"none".equals(style.getAttribute("display"));
    // Group opacity multiplies down the tree, so 0.5 inside 0.5 gives 0.25; fill and stroke
    // opacity replace the parent's value instead.
    own.opacity = (parent == null ? 1f : parent.opacity) * number(style, "opacity", 1f);
    own.fillOpacity = number(style, "fill-opacity", parent == null ? 1f : parent.fillOpacity);
    own.strokeOpacity = number(style, "stroke-opacity", parent == null ? 1f : parent.strokeOpacity);
    own.strokeWidth = number(style, "stroke-width", parent == null ? 1f : parent.strokeWidth);
    own.fontSize = number(style, "font-size", parent == null ? 12f : parent.fontSize);
    own.fontFamily = style.getAttribute("font-family");
    if (own.fontFamily == null && parent != null)
      own.fontFamily = parent.fontFamily;
    own.x = number("x", attributes);
    own.y = number("y", attributes);
    String transform = SvgCache.SvgRequest.getStringAttr("transform", attributes);
    if (transform != null) {
      Matcher matcher = TRANSFORM.matcher(transform);
      while (matcher.find()) {
        Matrix matrix = SvgCache.SvgRequest.parseTransform(matcher.group());
        // preConcat makes later functions act on the points first, so "translate(10) scale(2)"
        // scales before it translates.
        if (matrix != null && own.transform != null)
          own.transform.preConcat(matrix);
        else if (matrix != null)
          own.transform = matrix;
      }
    }
    SvgState state = parent == null ? own : parent.combineWith(own);
    state.colors = new ArrayList<Integer>();
    // Index 0 holds the fill and index 1 the stroke; the root fills black (0) and has no stroke.
    state.colors.add(color(style, "fill", parent == null ? Integer.valueOf(0) : parent.colors.get(0)));
    state.colors.add(color(style, "stroke", parent == null ? null : parent.colors.get(1)));
    String dashes = style.getAttribute("stroke-dasharray");
    // Both an absent value and "none" inherit the parent's dashes, and the root starts with an
    // empty list, which means a solid line.
    state.dashArray = dashes == null || dashes.equals("none") ? (parent == null ? new ArrayList<Float>() : parent.dashArray)
        : SvgCache.SvgRequest.parseNumbers(dashes).values;
    states.add(state);
    return state;
  }

  /** A colour as 0xRRGGBB; null for "none"; unspecified or unknown values inherit. */
  private Integer color(StyleAttributes style, String name, Integer inherited) {
    String value = style.getAttribute(name);
    if (value == null)
      return inherited;
    if (value.equals("none"))
      return null;
    Integer color = style.getColor(name);
    if (color == null)
      return inherited;
    // Only an exact 0xRRGGBB match is swapped, and a null replaceColor turns that colour into
    // "none".
    return searchColor != null && color.equals(searchColor) ? replaceColor : color;
  }

  private static float number(String name, Attributes attributes) {
    return SvgCache.SvgRequest.getFloatAttr(name, attributes, 0f);
  }

  private static float number(StyleAttributes style, String name, float inherited) {
    Float value = style.getFloat(name);
    return value != null ? value : inherited;
  }

  private void paint(Integer color, float opacity) {
    // For example, opacity 0.5 on 0xFF0000 gives alpha 127 and the colour 0x7FFF0000.
    paint.setColor(((int) (opacity * 255) << 24) | (color & 0xFFFFFF));
  }

  private void draw(Path path, SvgState state) {
    // The path is mapped into picture coordinates before its bounds are taken, so limits is in
    // picture coordinates too.
    if (state.transform != null)
      path.transform(state.transform);
    RectF box = new RectF();
    path.computeBounds(box, false);
    addLimits(box);
    Integer fill = state.colors.get(0);
    Integer stroke = state.colors.get(1);
    if (fill != null) {
      paint.setStyle(Paint.Style.FILL);
      paint.setPathEffect(null);
      paint(fill, state.opacity * state.fillOpacity);
      canvas.drawPath(path, paint);
    }
    // A stroke width of 0 or less disables the stroke even when a stroke colour is set.
    if (stroke != null && state.strokeWidth > 0) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(state.strokeWidth);
      // Clearing the low bit drops an odd last entry: [5,3,2] becomes [5,3], because
      // DashPathEffect needs an even count of at least two.
      float[] intervals = new float[state.dashArray.size() & ~1];
      for (int i = 0; i < intervals.length; i++)
        intervals[i] = state.dashArray.get(i);
      paint.setPathEffect(intervals.length > 0 ? new DashPathEffect(intervals, 0) : null);
      paint(stroke, state.opacity * state.strokeOpacity);
      canvas.drawPath(path, paint);
    }
  }

  private void drawText(String line, SvgState state) {
    Integer fill = state.colors.get(0);
    // Text is drawn only with a fill colour; a stroke alone draws nothing.
    if (canvas == null || !state.visible || fill == null || line.length() == 0)
      return;
    paint.setStyle(Paint.Style.FILL);
    paint.setPathEffect(null);
    paint.setTextSize(state.fontSize);
    paint.setTypeface(Typeface.create(state.fontFamily, Typeface.NORMAL));
    paint(fill, state.opacity * state.fillOpacity);
    // The box is estimated from the baseline, with its top one font size above y and its width
    // measured by the paint.
    RectF box = new RectF(state.x, state.y - state.fontSize, state.x + paint.measureText(line), state.y);
    // Text is not a Path, so the transform goes on the canvas, and save and restore keep it from
    // affecting later drawing.
    canvas.save();
    if (state.transform != null) {
      canvas.concat(state.transform);
      state.transform.mapRect(box);
    }
    canvas.drawText(line, state.x, state.y, paint);
    canvas.restore();
    addLimits(box);
  }

  private void addLimits(RectF box) {
    // Keeps the union of all boxes, and because limits starts infinite the first box sets it
    // exactly.
    limits.set(Math.min(limits.left, box.left), Math.min(limits.top, box.top), Math.max(limits.right, box.right),
        Math.max(limits.bottom, box.bottom));
  }
}
