package net.ixlalor.reflexion.presentation;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.ixlalor.reflexions.global.GlobalApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.FileOutputStream;

/**
 * The start: launches ImageFlow as the manifest does under Robolectric, the host here, lets its
 * start-up message run, and writes what the window shows to target/shoot_1.png. Run it with
 * mvn -B test -Dtest=ImageFlowStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFlowStart {

    @Test
    public void start() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);

        ImageFlow activity = Robolectric.buildActivity(ImageFlow.class).setup().get();
        for (int i = 0; i < 200 && activity.screenWidth == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View window = activity.getWindow().getDecorView();
        Bitmap screen = GlobalApplication.getGlobalApplication().getBitmapFromView(window);
        try (FileOutputStream out = new FileOutputStream("target/shoot_1.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
