package com.ixlalor.reflexions.global;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;

import com.ixlalor.reflexions.helpers.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The application object: holds the state shared by the screens and the helpers they all use
 * (triangle hit test and masks, vibration, view capture and saving to the gallery).
 */
public class GlobalApplication extends Application {

    /**
     * The zoom area is cut by its two diagonals into these four triangles.
     */
    public enum TriangleType {
        LEFT, RIGHT, TOP, BOTTOM, NONE
    }

    public enum State {
        NONE, DRAG, ZOOM, FLING, MOVING_MIDDLE
    }

    private static GlobalApplication globalApplication;

    /**
     * Stamped when a shot starts and at each step of reporting it.
     */
    public static long previousTime, startTime;

    /**
     * The path of the image handed to another app; empty when no share is pending.
     */
    public String pictureURLForShare = "";

    private final GlobalVariables globalVariables = new GlobalVariables();

    @Override
    public void onCreate() {
        super.onCreate();
        globalApplication = this;
    }

    public static GlobalApplication getGlobalApplication() {
        return globalApplication;
    }

    public GlobalVariables getGlobalVariables() {
        return globalVariables;
    }

    /**
     * Whether the point, in zoom-area coordinates, lies inside the given triangle of the points
     * stored by resetOldPoints. Points on a diagonal belong to both triangles beside it.
     */
    public boolean isPointInsideOtherPoints(PointF point, TriangleType type) {
        PointF[] triangle = globalVariables.getTrianglePoints(type);
        if (triangle == null) {
            return false;
        }

        float d1 = side(point, triangle[0], triangle[1]);
        float d2 = side(point, triangle[1], triangle[2]);
        float d3 = side(point, triangle[2], triangle[0]);

        boolean hasNegative = d1 < 0 || d2 < 0 || d3 < 0;
        boolean hasPositive = d1 > 0 || d2 > 0 || d3 > 0;
        return !(hasNegative && hasPositive);
    }

    private static float side(PointF p, PointF a, PointF b) {
        return (p.x - b.x) * (a.y - b.y) - (a.x - b.x) * (p.y - b.y);
    }

    /**
     * A width × height mask, opaque inside the given triangle of that area and clear outside.
     */
    public Drawable getTriangle(int width, int height, TriangleType type) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Path path = new Path();
        path.moveTo(width / 2f, height / 2f);
        switch (type) {
            case LEFT:
                path.lineTo(0, 0);
                path.lineTo(0, height);
                break;
            case RIGHT:
                path.lineTo(width, 0);
                path.lineTo(width, height);
                break;
            case TOP:
                path.lineTo(0, 0);
                path.lineTo(width, 0);
                break;
            case BOTTOM:
                path.lineTo(0, height);
                path.lineTo(width, height);
                break;
            default:
                break;
        }
        path.close();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        new Canvas(bitmap).drawPath(path, paint);

        return new BitmapDrawable(getResources(), bitmap);
    }

    public void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
    }

    /**
     * The view drawn into a bitmap of its size.
     */
    public Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes the bitmap as a JPEG into DCIM/Reflexions and lets the gallery know. Returns the
     * file's path, or null when it could not be written.
     */
    public String saveToGallery(Bitmap bitmap) {
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Reflexions");
        folder.mkdirs();
        File file = new File(folder, "reflexion_" + System.currentTimeMillis() + ".jpg");

        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            MyLog.e("GlobalApplication", "saveToGallery failed: " + e);
            return null;
        }

        MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
        return file.getPath();
    }
}
