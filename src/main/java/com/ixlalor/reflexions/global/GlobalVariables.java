package com.ixlalor.reflexions.global;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * The state shared by the screens: the four shots, the zoom area's geometry, and the zoom and
 * position each pair of images starts from.
 */
public class GlobalVariables {

    public Bitmap leftImage, rightImage, topImage, bottomImage;

    /**
     * The zoom area's side as a multiple of the screen width.
     */
    public float doubleScrollZoom = 2.0f;

    /**
     * The zoom area's centre.
     */
    public PointF middlePoint = new PointF();

    private final PointF topLeft = new PointF(), topRight = new PointF(), bottomLeft = new PointF(),
            bottomRight = new PointF(), centre = new PointF();

    private float frontZoom = 1, backZoom = 1;
    private PointF frontLeftCoords = new PointF(0.5f, 0.5f), frontRightCoords = new PointF(0.5f, 0.5f);
    private PointF backTopCoords = new PointF(0.5f, 0.5f), backBottomCoords = new PointF(0.5f, 0.5f);

    /**
     * Stores the corners and the centre of a zoom area of this size for the triangle test.
     */
    public void resetOldPoints(int width, int height) {
        topLeft.set(0, 0);
        topRight.set(width, 0);
        bottomLeft.set(0, height);
        bottomRight.set(width, height);
        centre.set(width / 2f, height / 2f);
        middlePoint.set(centre);
    }

    PointF[] getTrianglePoints(GlobalApplication.TriangleType type) {
        switch (type) {
            case LEFT:
                return new PointF[]{topLeft, bottomLeft, centre};
            case RIGHT:
                return new PointF[]{topRight, bottomRight, centre};
            case TOP:
                return new PointF[]{topLeft, topRight, centre};
            case BOTTOM:
                return new PointF[]{bottomLeft, bottomRight, centre};
            default:
                return null;
        }
    }

    public float getFrontZoom() {
        return frontZoom;
    }

    public void setFrontZoom(float frontZoom) {
        this.frontZoom = frontZoom;
    }

    public PointF getFrontLeftCoords() {
        return frontLeftCoords;
    }

    public void setFrontLeftCoords(PointF frontLeftCoords) {
        this.frontLeftCoords = frontLeftCoords;
    }

    public PointF getFrontRightCoords() {
        return frontRightCoords;
    }

    public void setFrontRightCoords(PointF frontRightCoords) {
        this.frontRightCoords = frontRightCoords;
    }

    public float getBackZoom() {
        return backZoom;
    }

    public void setBackZoom(float backZoom) {
        this.backZoom = backZoom;
    }

    public PointF getBackTopCoords() {
        return backTopCoords;
    }

    public PointF getBackBottomCoords() {
        return backBottomCoords;
    }
}
