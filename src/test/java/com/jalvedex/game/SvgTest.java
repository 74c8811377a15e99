package com.jalvedex.game;

import com.jalvedex.TestSupport;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.jalvedex.core.SvgCache.SvgRequest;

import java.nio.charset.Charset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** SVG images: shapes, paths, groups, transforms and styles become a picture of the right extent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SvgTest {
    @After
    public void quitApp() {
        TestSupport.quit();
    }

    private static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"80\">"
            + "<g transform=\"translate(10,5)\" style=\"fill:#f00; stroke-width:2\">"
            + "<rect x=\"0\" y=\"0\" width=\"20\" height=\"10\"/>"
            + "<circle cx=\"50\" cy=\"20\" r=\"5\" fill=\"#00ff00\" stroke=\"#000\"/></g>"
            + "<path d=\"M 10 60 l 20 0 l 0 10 z\" transform=\"scale(2)\"/>"
            + "<polygon points=\"60,60 70,60 65,70\" opacity=\"0.5\"/>"
            + "<ellipse cx=\"5\" cy=\"5\" rx=\"4\" ry=\"2\" visibility=\"hidden\"/></svg>";

    @Test
    public void svgBecomesAPicture() {
        byte[] data = SVG.getBytes(Charset.forName("UTF-8"));
        Bitmap page = SvgRequest.convert(data, Bitmap.Config.ARGB_8888);
        assertEquals(100, page.getWidth());
        assertEquals(80, page.getHeight());
        // what is drawn spans the rect (10,5), the polygon (70,70) and the scaled path (60,140)
        Bitmap drawn = SvgRequest.parse(data, Bitmap.Config.ARGB_8888);
        assertEquals(60, drawn.getWidth());
        assertEquals(135, drawn.getHeight());
        // drawn from the area's corner: the red rect at (10,5) is the bitmap's top left
        assertEquals(Color.RED, drawn.getPixel(5, 5));
        assertNull(SvgRequest.convert("<svg width=\"10\" height=\"10\"><g/></svg>".getBytes(Charset.forName("UTF-8")), Bitmap.Config.ARGB_8888));
    }

    @Test
    public void transformsFollowSvg() {
        assertMaps("rotate(90 10 10)", 20, 10, 10, 20);
        assertMaps("scale(2)", 3, 4, 6, 8);
        assertMaps("skewX(45)", 0, 10, 10, 10);
        assertMaps("skewY(45)", 10, 0, 10, 10);
        assertMaps("matrix(1 0 0 1 5 -5)", 1, 1, 6, -4);
    }

    private static void assertMaps(String transform, float x, float y, float toX, float toY) {
        Matrix matrix = SvgRequest.parseTransform(transform);
        float[] point = { x, y };
        matrix.mapPoints(point);
        assertArrayEquals(transform, new float[] { toX, toY }, point, 0.001f);
    }

    @Test
    public void pathDataKeepsThePen() {
        // a sign or a second point starts the next number; an arc bends by its radii, flags and rotation
        assertBounds("M10-5L.5.5", 0.5f, -5, 10, 0.5f);
        assertBounds("M 10 10 a 5 5 0 0 1 10 0 l 5 5", 10, 5, 25, 15);
        assertBounds("M 0 0 A 10 10 0 1 1 10 0", -5, -18.66f, 15, 0);
        assertBounds("M 0 0 A 10 5 90 0 1 0 20", 0, 0, 5, 20);
    }

    /** The bounds of the points along the path, not of its control points. */
    private static void assertBounds(String d, float left, float top, float right, float bottom) {
        float[] points = SvgRequest.parsePath(d).approximate(0.01f);
        RectF bounds = new RectF(points[1], points[2], points[1], points[2]);
        for (int i = 3; i < points.length; i += 3) {
            bounds.union(points[i + 1], points[i + 2]);
        }
        assertArrayEquals(d, new float[] { left, top, right, bottom }, new float[] { bounds.left, bounds.top, bounds.right, bounds.bottom }, 0.05f);
    }
}
