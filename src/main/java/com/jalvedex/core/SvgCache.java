/*
 * Caches per (type, id) version numbers fetched from the server and notifies listeners when a
 * version arrives. On a miss, getVersion returns -1 and queues a request in pendingRequests. poll
 * is throttled and moves up to 10 queued requests into activeRequests, sending each one. A command
 * 24 reply removes the request from both lists, stores the version and fires the listeners. On
 * connection loss, in-flight requests return to the pending queue so the next poll resends them.
 * The nested SvgRequest also holds static helpers that parse SVG XML through SvgHandler into a
 * Picture or Bitmap, and turn path data, transform strings and number lists into Path and Matrix
 * objects.
 */
package com.jalvedex.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class SvgCache implements ConnectionListener, ActivityCallback, CommandHandler {
   /**
    * Time in milliseconds of the last poll that passed the throttle. It starts at 0, so the first
    * poll always passes.
    */
   private long lastPollTime;
   /**
    * Maps type to (id to version). An id missing here reads as -1.
    */
   private SparseArray<SparseIntArray> versions = new SparseArray();
   /**
    * Maps type to (id to listeners) for the notifications sent by fireUpdate.
    */
   private SparseArray< MultiMap<Integer, ImageUpdateListener>> delegates = new SparseArray();
   /**
    * Requests already sent and awaiting a reply. poll never lets this grow beyond 10 entries.
    */
   private ArrayList<SvgCache.SvgRequest> activeRequests = new ArrayList(10);
   /**
    * Requests waiting to be sent. poll takes them from the front.
    */
   private LinkedList<SvgCache.SvgRequest> pendingRequests = new LinkedList();

   /**
    * Registration only happens when the messenger exists. Otherwise the cache never receives
    * command 24 replies and queued requests are never answered.
    */
   public SvgCache() {
      if(AppFacade.messenger != null) {
         AppFacade.messenger.addConnectionDelegate(this);
         AppFacade.messenger.registerCmds(this, 24);
      } else {
         Logger.e("Papaya.papaya is null");
      }

   }

   /**
    * Does nothing when the request is already in flight. If it is already pending, that entry is
    * also placed at the front so the next poll sends it first. Otherwise a new request is appended
    * at the back.
    */
   private void addRequest(int type, int id) {
      if(this.findRequest(this.activeRequests, type, id) == -1) {
         int index = this.findRequest(this.pendingRequests, type, id);
         if(index != -1) {
            this.pendingRequests.addFirst(this.pendingRequests.get(index));
         } else {
            this.pendingRequests.add(new SvgCache.SvgRequest(type, id));
         }
      }

   }

   /**
    * Linear scan that returns the index of the first entry matching both type and id, or -1.
    */
   private int findRequest(List<SvgCache.SvgRequest> requests, int type, int id) {
      int result;
      for(int index = 0; index < requests.size(); ++index) {
         SvgCache.SvgRequest request = requests.get(index);
         if(request.type == type && request.id == id) {
            result = index;
            return result;
         }
      }

      result = -1;
      return result;
   }

   /**
    * Calls trimGarbage on the listener list before iterating. Null entries and listeners that
    * return true are removed through the iterator, so removal is safe during the loop.
    */
   private void fireUpdate(int type, int id, int version) {
      MultiMap listenersById = delegates.get(type);
      if(listenersById != null) {
         GarbageList listeners = listenersById.getList(id);
         if(listeners != null) {
            listeners.trimGarbage();
            Iterator iterator = listeners.iterator();

            while(iterator.hasNext()) {
               SvgCache.ImageUpdateListener listener = (SvgCache.ImageUpdateListener)iterator.next();
               // a listener returning true is done and gets removed
               if(listener == null || listener.onImageUpdated(type, id, version)) {
                  iterator.remove();
               }
            }
         }
      }

   }

   /**
    * Removes only the first matching entry, if any.
    */
   private void removeRequest(List<SvgCache.SvgRequest> requests, int type, int id) {
      int index = this.findRequest(requests, type, id);
      if(index != -1) {
         requests.remove(index);
      }

   }

   /**
    * Creates the per-type map lazily. Listeners are keyed by the boxed id.
    */
   public final void addDelegate(SvgCache.ImageUpdateListener listener, int type, int id) {
      MultiMap listenersById = (MultiMap)delegates.get(type);
      if(listenersById == null) {
         listenersById = new MultiMap();
         delegates.put(type, listenersById);
      }

      listenersById.put(Integer.valueOf(id), listener);
   }

   /**
    * Clears queues and listeners only when the messenger exists. Without it, all state is left as
    * it was.
    */
   public final void close() {
      if(AppFacade.messenger != null) {
         AppFacade.messenger.removeConnectionDelegate(this);
         AppFacade.messenger.unregisterCmd(this, 24);
         this.activeRequests.clear();
         this.pendingRequests.clear();
         this.delegates.clear();
      }

   }

   /**
    * Returns -1 while a request for the pair is queued or in flight, so callers wait for
    * onImageUpdated. Otherwise it returns the cached version, and on a miss it queues a request.
    * Example: the first call for (3, 7) finds nothing, queues it and returns -1. After a reply
    * with version 5, the next call returns 5. A stored version of -1 also triggers a new request.
    */
   public final int getVersion(int type, int id) {
      int result = -1;
      if(this.findRequest(this.activeRequests, type, id) != -1 || this.findRequest(this.pendingRequests, type, id) != -1) {
         result = -1;
      } else {
         SparseIntArray versionsById = (SparseIntArray)versions.get(type);
         int version;
         if(versionsById != null) {
            version = versionsById.get(id, -1);
         } else {
            version = -1;
         }

         result = version;
         if(version == -1) {
            this.addRequest(type, id);
            result = version;
         }
      }

      return result;
   }

   @Override
   public final void handleServerResponse(Vector<Object> response) {
      // Reply layout: index 0 is the command, 1 the type, 2 the id, 3 the version.
      int cmd = StringUtils.sgetInt(response, 0);
      if(cmd == 24) {
         int type = StringUtils.sgetInt(response, 1);
         int id = StringUtils.sgetInt(response, 2);
         int version = StringUtils.sgetInt(response, 3);
         // The request is cleared from both lists before the version is stored. Otherwise
         // getVersion would keep returning -1 while the entry lingered.
         this.removeRequest(this.activeRequests, type, id);
         this.removeRequest(this.pendingRequests, type, id);
         this.putVersion(type, id, version);
         this.fireUpdate(type, id, version);
      } else {
         Logger.e("unknown cmd: " + cmd);
      }

   }

   @Override
   public final void onConnectionEstablished() {
   }

   @Override
   public final void onConnectionLost() {
      // In-flight requests go to the back of the pending queue, so they are resent after the ones
      // already waiting.
      this.pendingRequests.addAll(this.activeRequests);
      this.activeRequests.clear();
   }

   // throttled to once every 2 seconds, with at most 10 requests in flight
   public final void poll() {
      // The throttle is checked on the calling thread, and the queue work is posted to the handler
      // thread. When the session is not logged in, nothing is sent, but lastPollTime was already
      // updated, so the next attempt waits another 2 seconds.
      if(System.currentTimeMillis() - this.lastPollTime > 2000L) {
         this.lastPollTime = System.currentTimeMillis();
         UiUtils.runInHandlerThread(new Runnable() {
            @Override
            public final void run() {
               if(AppFacade.getSession().isLoggedIn()) {
                  // Example: with 7 active and 5 pending, freeSlots is 3, so 3 requests are moved
                  // and sent and 2 stay queued.
                  int freeSlots = 10 - SvgCache.this.activeRequests.size();
                  if(freeSlots > 0 && !SvgCache.this.pendingRequests.isEmpty()) {
                     int count = Math.min(freeSlots, SvgCache.this.pendingRequests.size());

                     for(int index = 0; index < count; ++index) {
                        SvgCache.SvgRequest request = (SvgCache.SvgRequest)SvgCache.this.pendingRequests.removeFirst();
                        SvgCache.this.activeRequests.add(request);
                        // Each moved request is sent as command 321 with its type and id.
                        AppFacade.send((int)321, Integer.valueOf(request.type), Integer.valueOf(request.id));
                     }
                  }
               }

            }
         });
      }

   }

   /**
    * Overwrites any earlier version for the pair and creates the per-type table on first use.
    */
   public final void putVersion(int type, int id, int version) {
      SparseIntArray versionsById = (SparseIntArray)versions.get(type);
      if(versionsById == null) {
         versionsById = new SparseIntArray();
         versions.put(type, versionsById);
      }

      versionsById.put(id, version);
   }

   /**
    * Does nothing when no listener map exists for the type.
    */
   public final void removeDelegate(SvgCache.ImageUpdateListener listener, int type, int id) {
      MultiMap listenersById = (MultiMap)delegates.get(type);
      if(listenersById != null) {
         listenersById.remove(Integer.valueOf(id), listener);
      }

   }

   /**
    * A (type, id) pair. findRequest compares these package-private fields directly.
    */
   public static final class SvgRequest {
      int id;
      int type;

      public SvgRequest() {}

      SvgRequest(int type, int id) {
         this(type, id, (byte)0);
      }

      /**
       * The byte argument is ignored; only type and id are stored.
       */
      private SvgRequest(int type, int id, byte unused) {
         this.type = type;
         this.id = id;
      }

      /**
       * Parses SVG bytes with default handler settings. Returns null when handler.limits.top is
       * infinite or when any exception occurs. The bitmap is sized from handler.bounds, and the
       * canvas is shifted by +bounds.left and +bounds.top before drawing.
       */
      public static Bitmap convert(byte[] data, Bitmap.Config config) {
         Bitmap bitmap;
         try {
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            Picture picture = new Picture();
            SvgHandler handler = new SvgHandler(picture);
            reader.setContentHandler(handler);
            InputSource source = new InputSource(new ByteArrayInputStream(data));
            reader.parse(source);
            if(Float.isInfinite(handler.limits.top)) {
               bitmap = null;
            } else {
               bitmap = Bitmap.createBitmap((int)(handler.bounds.right - handler.bounds.left), (int)(handler.bounds.bottom - handler.bounds.top), config);
               Canvas canvas = new Canvas(bitmap);
               canvas.translate(handler.bounds.left, handler.bounds.top);
               picture.draw(canvas);
            }
         } catch (Exception e) {
            bitmap = null;
         }

         return bitmap;
      }

      /**
       * Reads one command letter, then its numbers through PathParser. lastX and lastY track the
       * current point, and lastControlX and lastControlY track the last control point for S
       * smoothing. Q, T and any other character fall to default, which leaves the path and tracked
       * state unchanged.
       */
      public static Path doPath(String pathData) {
         int length = pathData.length();
         PathParser parser = new PathParser(pathData, 0);
         parser.skipWhitespace();
         Path path = new Path();
         float lastX = 0.0F;
         float lastY = 0.0F;
         float lastControlY = 0.0F;
         float lastControlX = 0.0F;

         while(parser.pos < length) {
            char command = pathData.charAt(parser.pos);
            parser.advance();
            float controlX;
            float y;
            float x;
            boolean curve;
            switch(command) {
            case 'A':
            case 'a': {
               float radiusX = parser.nextFloat();
               float radiusY = parser.nextFloat();
               float rotation = parser.nextFloat();
               int largeArc = (int)parser.nextFloat();
               int sweep = (int)parser.nextFloat();
               x = parser.nextFloat();
               y = parser.nextFloat();
               // Lowercase commands are offsets from the current point, so the endpoint is made
               // absolute before drawArc.
               if(command == 'a') {
                  x += lastX;
                  y += lastY;
               }

               drawArc(path, lastX, lastY, x, y, radiusX, radiusY, rotation, largeArc, sweep);
               curve = false;
               controlX = lastControlX;
               break;
            }
            case 'C':
            case 'c': {
               float x1 = parser.nextFloat();
               float y1 = parser.nextFloat();
               controlX = parser.nextFloat();
               lastControlY = parser.nextFloat();
               x = parser.nextFloat();
               y = parser.nextFloat();
               // For relative c, all three points are offset by the current point before cubicTo.
               if(command == 'c') {
                  y1 += lastY;
                  x = lastX + x;
                  x1 += lastX;
                  controlX += lastX;
                  lastControlY += lastY;
                  y = lastY + y;
               }

               path.cubicTo(x1, y1, controlX, lastControlY, x, y);
               curve = true;
               break;
            }
            case 'H':
            case 'h':
               x = parser.nextFloat();
               // rLineTo draws relative to the path's own point, while x is converted to absolute
               // only for tracking. Example: lastX 10 and h 5 give x 15.
               if(command == 'h') {
                  path.rLineTo(x, 0.0F);
                  controlX = lastControlX;
                  y = lastY;
                  x = lastX + x;
                  curve = false;
                  break;
               }

               path.lineTo(x, lastY);
               curve = false;
               controlX = lastControlX;
               y = lastY;
               break;
            case 'L':
            case 'l':
               x = parser.nextFloat();
               y = parser.nextFloat();
               if(command == 'l') {
                  path.rLineTo(x, y);
                  controlX = lastControlX;
                  y = lastY + y;
                  x = lastX + x;
                  curve = false;
                  break;
               }

               path.lineTo(x, y);
               curve = false;
               controlX = lastControlX;
               break;
            case 'M':
            case 'm':
               x = parser.nextFloat();
               y = parser.nextFloat();
               if(command == 'm') {
                  path.rMoveTo(x, y);
                  controlX = lastControlX;
                  y = lastY + y;
                  x = lastX + x;
                  curve = false;
                  break;
               }

               path.moveTo(x, y);
               curve = false;
               controlX = lastControlX;
               break;
            case 'S':
            case 's': {
               controlX = parser.nextFloat();
               float controlY = parser.nextFloat();
               x = parser.nextFloat();
               y = parser.nextFloat();
               if(command == 's') {
                  controlX += lastX;
                  y += lastY;
                  controlY += lastY;
                  x += lastX;
               }

               // first control point mirrors the previous one around the current point
               path.cubicTo(lastX * 2.0F - lastControlX, lastY * 2.0F - lastControlY, controlX, controlY, x, y);
               curve = true;
               // Keeps this segment's second control point so a following S can mirror it.
               lastControlY = controlY;
               break;
            }
            case 'V':
            case 'v':
               y = parser.nextFloat();
               if(command == 'v') {
                  path.rLineTo(0.0F, y);
                  controlX = lastControlX;
                  y = lastY + y;
                  x = lastX;
                  curve = false;
                  break;
               }

               path.lineTo(lastX, y);
               controlX = lastControlX;
               x = lastX;
               curve = false;
               break;
            case 'Z':
            case 'z':
               path.close();
               controlX = lastControlX;
               y = lastY;
               x = lastX;
               curve = false;
               break;
            default:
               controlX = lastControlX;
               y = lastY;
               x = lastX;
               curve = false;
               break;
            }

            // After any non-curve command, the control point collapses onto the new current point.
            // A following S then gets its first control point at the current point.
            if(!curve) {
               lastControlY = y;
               lastControlX = x;
            } else {
               lastControlX = controlX;
            }

            parser.skipWhitespace();
            lastY = y;
            lastX = x;
         }

         return path;
      }

      // SVG's endpoint parameters turned into centre form, then drawn in the ellipse's unrotated frame
      public static void drawArc(Path path, float startX, float startY, float endX, float endY, float radiusX, float radiusY, float rotation, int largeArc, int sweep) {
         // Identical endpoints draw nothing, and a zero radius degrades to a straight line.
         if(startX == endX && startY == endY) {
            return;
         }

         double rx = Math.abs(radiusX);
         double ry = Math.abs(radiusY);
         if(rx == 0.0D || ry == 0.0D) {
            path.lineTo(endX, endY);
            return;
         }

         double angle = Math.toRadians(rotation);
         double cos = Math.cos(angle);
         double sin = Math.sin(angle);
         // (x1, y1) is the start point relative to the chord midpoint, rotated by -rotation into
         // the ellipse's own axes.
         double halfX = (startX - endX) / 2.0D;
         double halfY = (startY - endY) / 2.0D;
         double x1 = cos * halfX + sin * halfY;
         double y1 = -sin * halfX + cos * halfY;
         // If the radii are too small to reach both endpoints (scale > 1), both are scaled up by
         // sqrt(scale). Example: rx = ry = 1, rotation 0, start (0,0), end (4,0) gives x1 = -2, y1
         // = 0 and scale 4, so the radii become 2. The numerator is then 0, coef is 0, and the
         // centre is the midpoint (2,0).
         double scale = x1 * x1 / (rx * rx) + y1 * y1 / (ry * ry);
         if(scale > 1.0D) {
            rx *= Math.sqrt(scale);
            ry *= Math.sqrt(scale);
         }

         double numerator = rx * rx * ry * ry - rx * rx * y1 * y1 - ry * ry * x1 * x1;
         double coef = Math.sqrt(Math.max(0.0D, numerator / (rx * rx * y1 * y1 + ry * ry * x1 * x1)));
         // Of the two possible centres, this sign picks the one that matches the combination of
         // largeArc and sweep.
         if((largeArc != 0) == (sweep != 0)) {
            coef = -coef;
         }

         double centerX1 = coef * rx * y1 / ry;
         double centerY1 = -coef * ry * x1 / rx;
         float centerX = (float)(cos * centerX1 - sin * centerY1 + (startX + endX) / 2.0D);
         float centerY = (float)(sin * centerX1 + cos * centerY1 + (startY + endY) / 2.0D);
         // Start angle and extent are in degrees in the unrotated frame. In the example above,
         // start is atan2(0,-1) = 180 and the end is 0, so extent is -180; with sweep set it
         // becomes +180.
         double start = Math.toDegrees(Math.atan2((y1 - centerY1) / ry, (x1 - centerX1) / rx));
         double extent = Math.toDegrees(Math.atan2((-y1 - centerY1) / ry, (-x1 - centerX1) / rx)) - start;
         // Forces a positive extent when sweep is set and a negative one otherwise.
         if(sweep != 0 && extent < 0.0D) {
            extent += 360.0D;
         } else if(sweep == 0 && extent > 0.0D) {
            extent -= 360.0D;
         }

         // The whole path is rotated by -rotation about the centre, the axis-aligned arc is
         // appended, and then everything is rotated back. Earlier segments pass through both
         // rotations and end where they were.
         Matrix matrix = new Matrix();
         matrix.setRotate(-rotation, centerX, centerY);
         path.transform(matrix);
         path.arcTo(new RectF((float)(centerX - rx), (float)(centerY - ry), (float)(centerX + rx), (float)(centerY + ry)), (float)start, (float)extent);
         matrix.setRotate(rotation, centerX, centerY);
         path.transform(matrix);
      }

      public static Float getFloatAttr(String name, Attributes attributes) {
         return getFloatAttr(name, attributes, (Float)null);
      }

      /**
       * Returns defaultValue when the attribute is absent. A trailing "px" is stripped, and any
       * other non-numeric text makes parseFloat throw out of this method.
       */
      public static Float getFloatAttr(String name, Attributes attributes, Float defaultValue) {
         String value = getStringAttr(name, attributes);
         Float result;
         if(value == null) {
            result = defaultValue;
         } else {
            if(value.endsWith("px")) {
               value = value.substring(0, value.length() - 2);
            }

            result = Float.valueOf(Float.parseFloat(value));
         }

         return result;
      }

      /**
       * Drops the first character and parses the rest as hex, so "#ff0000" gives 0xFF0000. Absent
       * or unparseable values give null.
       */
      private static Integer getHexAttr(String name, Attributes attributes) {
         String value = getStringAttr(name, attributes);
         Integer result;
         if(value == null) {
            result = null;
         } else {
            int parsed;
            try {
               parsed = Integer.parseInt(value.substring(1), 16);
            } catch (NumberFormatException e) {
               result = null;
               return result;
            }

            result = Integer.valueOf(parsed);
         }

         return result;
      }

      /**
       * Looks the attribute up by local name and returns null when it is absent.
       */
      public static FloatList getNumberParseAttr(String name, Attributes attributes) {
         FloatList result;
         found: {
            int count = attributes.getLength();

            for(int index = 0; index < count; ++index) {
               if(attributes.getLocalName(index).equals(name)) {
                  result = parseNumbers(attributes.getValue(index));
                  break found;
               }
            }

            result = null;
         }

         return result;
      }

      /**
       * Returns the first attribute whose local name matches, ignoring namespaces, or null.
       */
      public static String getStringAttr(String name, Attributes attributes) {
         String result;
         found: {
            int count = attributes.getLength();

            for(int index = 0; index < count; ++index) {
               if(attributes.getLocalName(index).equals(name)) {
                  result = attributes.getValue(index);
                  break found;
               }
            }

            result = null;
         }

         return result;
      }

      /**
       * Parses with color swap (0, 0) and flatMode off. The bitmap is sized from handler.limits,
       * and the content is shifted by -left and -top so the limits' top-left corner lands at the
       * origin. Example: limits left 10 and right 60 give width 50, with the drawing moved 10 to
       * the left. Any exception yields null.
       */
      public static Bitmap parse(byte[] data, Bitmap.Config config) {
         Bitmap bitmap;
         try {
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            Picture picture = new Picture();
            SvgHandler handler = new SvgHandler(picture);
            handler.setColorSwap(0, 0);
            handler.flatMode = false;
            reader.setContentHandler(handler);
            reader.parse(new InputSource(new ByteArrayInputStream(data)));
            if(Float.isInfinite(handler.limits.top)) {
               return null;
            }

            bitmap = Bitmap.createBitmap((int)(handler.limits.right - handler.limits.left), (int)(handler.limits.bottom - handler.limits.top), config);
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(-handler.limits.left, -handler.limits.top);
            picture.draw(canvas);
         } catch (Exception e) {
            return null;
         }

         return bitmap;
      }

      /**
       * The PictureInfo always carries bounds, and carries limits only when limits.top is finite.
       * Every failure is wrapped in SvgException.
       */
      private static PictureInfo parse(InputStream stream, Integer searchColor, Integer replaceColor, boolean flatMode) throws SvgException {
         try {
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            Picture picture = new Picture();
            SvgHandler handler = new SvgHandler(picture);
            handler.setColorSwap(searchColor, replaceColor);
            handler.flatMode = flatMode;
            reader.setContentHandler(handler);
            reader.parse(new InputSource(stream));
            PictureInfo info = new PictureInfo(picture, handler.bounds);
            if(!Float.isInfinite(handler.limits.top)) {
               info.setLimits(handler.limits);
            }

            return info;
         } catch (Exception e) {
            throw new SvgException(e);
         }
      }

      /**
       * Scans from index 1, so a minus sign at index 0 stays part of the first number. Example:
       * "10,-5 3)" yields [10, -5, 3], stopping at index 7 on ')'. The returned index tells the
       * caller where parsing stopped.
       */
      public static FloatList parseNumbers(String text) {
         int length = text.length();
         ArrayList<Float> values = new ArrayList<Float>();
         boolean skipNext = false;
         int start = 0;

         for(int index = 1; index < length; ++index) {
            // The character after a consumed separator is never treated as a delimiter, so the '-'
            // in ",-5" stays with the 5.
            if(skipNext) {
               skipNext = false;
            } else {
               char ch = text.charAt(index);
               switch(ch) {
               case '\t':
               case '\n':
               case ' ':
               case ',':
               case '-': {
                  String token = text.substring(start, index);
                  if(token.trim().length() > 0) {
                     values.add(Float.valueOf(Float.parseFloat(token)));
                     // a minus sign starts the next number, a separator is skipped
                     if(ch == '-') {
                        start = index;
                        break;
                     }

                     start = index + 1;
                     skipNext = true;
                     break;
                  }

                  // Consecutive delimiters give an empty token, which just advances start past it.
                  ++start;
                  break;
               }
               case ')':
               case 'A':
               case 'C':
               case 'H':
               case 'L':
               case 'M':
               case 'Q':
               case 'S':
               case 'T':
               case 'V':
               case 'Z':
               case 'a':
               case 'c':
               case 'h':
               case 'l':
               case 'm':
               case 'q':
               case 's':
               case 't':
               case 'v':
               case 'z': {
                  String token = text.substring(start, index);
                  if(token.trim().length() > 0) {
                     values.add(Float.valueOf(Float.parseFloat(token)));
                  }

                  return new FloatList(values, index);
               }
               default:
                  break;
               }
            }
         }

         // Leftover text is added when it parses and silently dropped when it does not. Either
         // way, the end position becomes the text length.
         String rest = text.substring(start);
         if(rest.length() > 0) {
            try {
               values.add(Float.valueOf(Float.parseFloat(rest)));
            } catch (NumberFormatException e) {
            }

            start = text.length();
         }

         return new FloatList(values, start);
      }

      public static Path parsePath(String pathData) {
         return doPath(pathData);
      }

      /**
       * Only the transform function at the start of the string is read. matrix(a,b,c,d,e,f) is
       * laid out in Android's row-major order as [a c e; b d f; 0 0 1]. Unknown names or too few
       * numbers return null.
       */
      public static Matrix parseTransform(String transform) {
         if(transform.startsWith("matrix(")) {
            FloatList numbers = parseNumbers(transform.substring("matrix(".length()));
            if(numbers.values.size() == 6) {
               Matrix matrix = new Matrix();
               matrix.setValues(new float[]{numbers.values.get(0), numbers.values.get(2), numbers.values.get(4), numbers.values.get(1), numbers.values.get(3), numbers.values.get(5), 0.0F, 0.0F, 1.0F});
               return matrix;
            }
         } else if(transform.startsWith("translate(")) {
            FloatList numbers = parseNumbers(transform.substring("translate(".length()));
            if(numbers.values.size() > 0) {
               float dx = numbers.values.get(0);
               float dy;
               if(numbers.values.size() > 1) {
                  dy = numbers.values.get(1);
               } else {
                  dy = 0.0F;
               }

               Matrix matrix = new Matrix();
               matrix.postTranslate(dx, dy);
               return matrix;
            }
         } else if(transform.startsWith("scale(")) {
            FloatList numbers = parseNumbers(transform.substring("scale(".length()));
            if(numbers.values.size() > 0) {
               float scaleX = numbers.values.get(0);
               float scaleY;
               if(numbers.values.size() > 1) {
                  scaleY = numbers.values.get(1);
               } else {
                  scaleY = scaleX;
               }

               Matrix matrix = new Matrix();
               matrix.postScale(scaleX, scaleY);
               return matrix;
            }
         } else if(transform.startsWith("skewX(")) {
            FloatList numbers = parseNumbers(transform.substring("skewX(".length()));
            if(numbers.values.size() > 0) {
               float angle = numbers.values.get(0);
               Matrix matrix = new Matrix();
               // The skew angle in degrees is converted to its tangent, which is the shear factor
               // postSkew expects.
               matrix.postSkew((float)Math.tan(Math.toRadians(angle)), 0.0F);
               return matrix;
            }
         } else if(transform.startsWith("skewY(")) {
            FloatList numbers = parseNumbers(transform.substring("skewY(".length()));
            if(numbers.values.size() > 0) {
               float angle = numbers.values.get(0);
               Matrix matrix = new Matrix();
               matrix.postSkew(0.0F, (float)Math.tan(Math.toRadians(angle)));
               return matrix;
            }
         } else if(transform.startsWith("rotate(")) {
            FloatList numbers = parseNumbers(transform.substring("rotate(".length()));
            if(numbers.values.size() > 0) {
               float angle = numbers.values.get(0);
               float centerY;
               float centerX;
               // A rotation centre is used only when both cx and cy are present; otherwise the
               // rotation is about the origin.
               if(numbers.values.size() > 2) {
                  centerX = numbers.values.get(1);
                  centerY = numbers.values.get(2);
               } else {
                  centerX = 0.0F;
                  centerY = 0.0F;
               }

               Matrix matrix = new Matrix();
               matrix.postRotate(angle, centerX, centerY);
               return matrix;
            }
         }

         return null;
      }
   }

   /**
    * Return true to be removed from the listener list after this notification.
    */
   public interface ImageUpdateListener {
      boolean onImageUpdated(int type, int id, int version);
   }
}
