package net.ixlalor.reflexion.presentation;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera hands takePicture an empty picture; this one hands it the test's JPEG.
 */
@Implements(Camera.class)
public class ShotCamera extends ShadowCamera {

    static byte[] picture;
    static Camera lastShot;

    @RealObject
    private Camera real;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        lastShot = real;
        jpeg.onPictureTaken(picture, real);
    }
}
