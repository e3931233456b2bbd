/*
 * Checks, on one 640 by 640 zoom area, that the hit test and the masks agree. Each sample point
 * falls in exactly one triangle and is opaque in only that triangle's mask; points outside the
 * area and the NONE type hit nothing.
 */
package com.ixlalor.reflexions.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;

import com.ixlalor.reflexions.global.GlobalApplication.TriangleType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The triangle rules that touch hit-testing and the masks rest on, for a 640 px zoom area.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlobalApplicationTest {

    private final GlobalApplication application = (GlobalApplication) RuntimeEnvironment.getApplication();
    private final TriangleType[] triangles = {TriangleType.LEFT, TriangleType.RIGHT, TriangleType.TOP, TriangleType.BOTTOM};
    /**
     * Each point sits 220 px in from the middle of one edge, deep in that edge's triangle and away
     * from both diagonals. Its index therefore matches its triangle's index in triangles.
     */
    private final PointF[] insides = {new PointF(100, 320), new PointF(540, 320), new PointF(320, 100), new PointF(320, 540)};

    @Test
    public void aPointIsInsideItsOwnTriangleOnly() {
        // The hit test reads the corners and centre this call stores, so it has to run before any
        // check.
        application.getGlobalVariables().resetOldPoints(640, 640);
        for (int point = 0; point < 4; point++) {
            for (int triangle = 0; triangle < 4; triangle++) {
                // Only the diagonal of this 4 by 4 grid, a point against its own triangle, expects
                // true.
                assertEquals(point == triangle, application.isPointInsideOtherPoints(insides[point], triangles[triangle]));
            }
            // NONE has no triangle points, so the test returns false before any arithmetic.
            assertFalse(application.isPointInsideOtherPoints(insides[point], TriangleType.NONE));
        }
        for (TriangleType triangle : triangles) {
            // (700, 320) lies past the right edge and (320, -10) above the top, outside every
            // triangle.
            assertFalse(application.isPointInsideOtherPoints(new PointF(700, 320), triangle));
            assertFalse(application.isPointInsideOtherPoints(new PointF(320, -10), triangle));
        }
    }

    @Test
    public void aMaskIsOpaqueInsideItsTriangleAndClearOutside() {
        for (int triangle = 0; triangle < 4; triangle++) {
            // The mask is built from width and height alone, so no stored points are needed here.
            Bitmap mask = ((BitmapDrawable) application.getTriangle(640, 640, triangles[triangle])).getBitmap();
            assertEquals(640, mask.getWidth());
            for (int point = 0; point < 4; point++) {
                // The unsigned shift keeps the top byte of the ARGB pixel, so opaque reads 255
                // rather than a negative value.
                int alpha = mask.getPixel((int) insides[point].x, (int) insides[point].y) >>> 24;
                assertEquals(point == triangle ? 255 : 0, alpha);
            }
        }
    }
}
