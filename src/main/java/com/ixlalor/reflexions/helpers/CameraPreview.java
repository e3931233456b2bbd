package com.ixlalor.reflexions.helpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.ixlalor.reflexions.global.GlobalApplication;
import com.ixlalor.reflexions.global.GlobalVariables;

import net.ixlalor.reflexion.presentation.ImageFlow;

import java.io.IOException;
import java.util.List;

/**
 * Shows a camera's preview on a square TextureView and takes the shots: each becomes the square
 * the preview filled, upright and scaled to the zoom area, stored with its mirror image.
 */
public class CameraPreview implements TextureView.SurfaceTextureListener, Camera.PictureCallback {

    private final Activity activity;
    private final TextureView textureView;
    private Camera camera;
    private int cameraId;
    private int scrollViewHeight, initialFrameWidth, displayOrientation, pictureRotation;

    public CameraPreview(Activity activity, TextureView textureView) {
        this.activity = activity;
        this.textureView = textureView;
        textureView.setSurfaceTextureListener(this);
    }

    /**
     * The zoom area's side, the size a shot is scaled to.
     */
    public void setScrollViewHeight(int scrollViewHeight) {
        this.scrollViewHeight = scrollViewHeight;
    }

    /**
     * The visible square's side; the preview size chosen covers it.
     */
    public void setInitialFrameWidth(int initialFrameWidth) {
        this.initialFrameWidth = initialFrameWidth;
    }

    public void setCamera(int id) {
        cameraId = id;
        camera = Camera.open(id);

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        // Surface.ROTATION_0 to ROTATION_270 count quarter turns.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The turn that stands a shot upright; the front preview comes mirrored, which turns it
        // the other way.
        pictureRotation = front ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
        displayOrientation = front ? (360 - pictureRotation) % 360 : pictureRotation;
        camera.setDisplayOrientation(displayOrientation);

        if (textureView.isAvailable()) {
            startPreview(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
        }
    }

    /**
     * The smallest preview whose shorter side covers the visible square, else the largest.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null) {
            return null;
        }
        Camera.Size chosen = null, largest = null;
        for (Camera.Size size : sizes) {
            int shorter = Math.min(size.width, size.height);
            if (shorter >= initialFrameWidth && (chosen == null || shorter < Math.min(chosen.width, chosen.height))) {
                chosen = size;
            }
            if (largest == null || shorter > Math.min(largest.width, largest.height)) {
                largest = size;
            }
        }
        return chosen != null ? chosen : largest;
    }

    private void startPreview(SurfaceTexture surface, int width, int height) {
        try {
            camera.setPreviewTexture(surface);
        } catch (IOException e) {
            MyLog.e("CameraPreview", "preview failed: " + e);
            return;
        }

        // The preview keeps its proportions and fills the square view, cut at the longer side.
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (size != null && width > 0 && height > 0) {
            // Turned a quarter, the preview's width and height swap.
            float ratio = displayOrientation % 180 == 0 ? (float) size.width / size.height : (float) size.height / size.width;
            Matrix transform = new Matrix();
            transform.setScale(ratio > 1 ? ratio : 1, ratio > 1 ? 1 : 1 / ratio, width / 2f, height / 2f);
            textureView.setTransform(transform);
        }
        camera.startPreview();
    }

    /**
     * A shot without autofocus: it is taken at once.
     */
    public void takeNonFocusedPicture() {
        GlobalApplication.startTime = System.currentTimeMillis();
        GlobalApplication.previousTime = GlobalApplication.startTime;
        camera.takePicture(null, null, this);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera shotCamera) {
        Bitmap shot = BitmapFactory.decodeByteArray(data, 0, data.length);

        // The middle square of the shot, turned upright and scaled to the zoom area.
        int side = Math.min(shot.getWidth(), shot.getHeight());
        float scale = (float) scrollViewHeight / side;
        Matrix matrix = new Matrix();
        matrix.postRotate(pictureRotation);
        matrix.postScale(scale, scale);
        Bitmap image = Bitmap.createBitmap(shot, (shot.getWidth() - side) / 2, (shot.getHeight() - side) / 2, side, side, matrix, true);

        Matrix mirror = new Matrix();
        mirror.setScale(-1, 1);
        Bitmap mirrored = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), mirror, true);

        GlobalVariables variables = GlobalApplication.getGlobalApplication().getGlobalVariables();
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            variables.leftImage = image;
            variables.rightImage = mirrored;
        } else {
            variables.topImage = image;
            variables.bottomImage = mirrored;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ImageFlow) activity).reportPictureTaken();
            }
        });
    }

    /**
     * Stops and releases the camera; a second call does nothing.
     */
    public void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (camera != null) {
            startPreview(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
