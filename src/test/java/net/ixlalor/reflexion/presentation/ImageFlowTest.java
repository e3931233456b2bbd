/*
 * Drives ImageFlow through each job of the flow under Robolectric, with one four-colour JPEG
 * standing in as every shot, front camera id 1 and back camera id 0 mounted a quarter turn. The
 * helpers step the main looper, read the private state by reflection, send touches to the window
 * and compare pixels with a tolerance. Most tests begin with start() or with reachConfirmed().
 * reachConfirmed walks SHOOT_1, preview_1, SHOOT_2 and preview_2_non_confirmed by shots and clicks
 * to preview_2_confirmed. The tests then assert on the views, the shared GlobalVariables, the
 * camera shadows and the intents sent.
 */
package net.ixlalor.reflexion.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.reflexions.fragments.depr_Camera1Fragment;
import com.ixlalor.reflexions.fragments.depr_Camera2Fragment;
import com.ixlalor.reflexions.fragments.depr_Preview1Fragment;
import com.ixlalor.reflexions.global.GlobalApplication;
import com.ixlalor.reflexions.global.GlobalVariables;
import com.ixlalor.reflexions.helpers.TouchableMovableImageView;

import net.ixlalor.reflexion.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The jobs of the flow, each through ImageFlow as the app joins it. The screen is 320 px wide,
 * so the zoom area is 640 px and the square shows its middle, scrolled to (160, 160).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShotCamera.class)
public class ImageFlowTest {

    /**
     * Each constant names a quarter of the test picture; assertions compare against them with
     * near(), which allows for JPEG loss.
     */
    static final int RED = Color.RED, BLUE = Color.BLUE, GREEN = Color.GREEN, YELLOW = Color.YELLOW;

    /**
     * Kept so a test can pause and resume the activity it built.
     */
    ActivityController<ImageFlow> controller;
    ImageFlow activity;
    GlobalVariables globals;

    /**
     * Runs before each test, so the picture and both camera infos are in place before the activity
     * opens a camera.
     */
    @Before
    public void setUp() throws Exception {
        // A landscape picture in four colours: red and blue on top, green and yellow below.
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint();
        int[] colours = {RED, BLUE, GREEN, YELLOW};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colours[i]);
            // i % 2 picks the column and i / 2 the row. For example i = 3, yellow, fills x 40 to
            // 80 and y 30 to 60, the bottom right.
            canvas.drawRect(i % 2 * 40, i / 2 * 30, i % 2 * 40 + 40, i / 2 * 30 + 30, paint);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 100 keeps the colours close, but the format is still lossy, hence near().
        picture.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // The shadow camera's shots carry these bytes, so every decoded shot is this picture.
        ShotCamera.picture = jpeg.toByteArray();

        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // CameraPreview compares its camera id with CAMERA_FACING_FRONT, which is 1, so shots from
        // this id fill the left and right images.
        ShadowCamera.addCameraInfo(1, front);
        // The back sensor is turned a quarter, as on most phones.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // With display rotation 0, CameraPreview's back rotation is (90 - 0 + 360) % 360 = 90.
        // Each back shot is therefore turned a quarter clockwise.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    void start() throws Exception {
        controller = Robolectric.buildActivity(ImageFlow.class).setup();
        activity = controller.get();
        // Waits until the activity has sized its zoom area, since that start-up work is posted
        // rather than done inside setup().
        until(() -> activity.zoomAreaWidth > 0);
        // Read after start, once the application has run onCreate and set its static instance.
        globals = GlobalApplication.getGlobalApplication().getGlobalVariables();
    }

    /**
     * Runs the main looper until the condition holds; the activity's start-up and camera removal
     * arrive from threads of their own.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 5 ms, about five seconds. The sleep lets other threads post, and
        // idle runs what they posted.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test rather than letting it go on when the condition never came true.
        assertTrue(condition.getAsBoolean());
    }

    static void idleFor(long millis) {
        // Moves the looper clock forward and runs the messages due in that span, so timed
        // animations finish without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String state() {
        // currentState is private in ImageFlow; its string form is what the tests compare, such as
        // "SHOOT_1".
        return ReflectionHelpers.<Object>getField(activity, "currentState").toString();
    }

    void click(int id) {
        // Checks the control is enabled, as a user could only tap it then.
        assertTrue(view(id).isEnabled());
        view(id).performClick();
        // Runs whatever the click posted, so the next assertion sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * How many camera previews the camera holder shows.
     */
    int cameraViews() {
        // The tests take one child as a camera showing and none as the shot finished and the
        // camera removed.
        return ((ViewGroup) view(R.id.image_flow_camera_holder)).getChildCount();
    }

    void shoot() throws Exception {
        click(R.id.activity_image_flow_btn_middle);
        // The shot and the camera's removal arrive later, so the wait ends only when the holder is
        // empty.
        until(() -> cameraViews() == 0);
    }

    void reachConfirmed() throws Exception {
        start();
        shoot();
        // From preview_1 next goes to SHOOT_2, as another test asserts.
        click(R.id.activity_image_flow_btn_next);
        shoot();
        click(R.id.activity_image_flow_btn_next);
        assertEquals("preview_2_confirmed", state());
    }

    /**
     * Sends one touch event to the window; xy holds each pointer's screen position.
     */
    void touch(int action, float... xy) {
        // Two values per pointer; an odd last value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0, 1 and so on match the pointer index used in the action bits of pinch.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Times, meta and button states, device, edge flags, source and flags are all 0, and the
        // precisions are 1. Dispatching through the activity sends the event down the view tree as
        // a real touch would.
        MotionEvent event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        activity.dispatchTouchEvent(event);
        // The event came from obtain here, so it goes back to the pool once dispatched.
        event.recycle();
    }

    void drag(float x, float y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // One move carries the whole offset, so the views see a single step of dx, dy.
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /**
     * Two fingers at (x1, y1) and (x2, y2) spread by the factor about their middle.
     */
    void pinch(float x1, float y1, float x2, float y2, float factor) {
        float mx = (x1 + x2) / 2, my = (y1 + y2) / 2;
        // Each finger moves away from the middle by the factor. pinch(20, 60, 20, 260, 1.5) has
        // middle (20, 160) and ends at (20, 10) and (20, 310), a span growing from 200 to 300.
        float ex1 = mx + (x1 - mx) * factor, ey1 = my + (y1 - my) * factor;
        float ex2 = mx + (x2 - mx) * factor, ey2 = my + (y2 - my) * factor;
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // The pointer index 1 in the action bits marks the second finger as the one going down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x1, y1, x2, y2);
        // Eight moves spread the gesture, so the zoom grows in several steps rather than one jump.
        for (int step = 1; step <= 8; step++) {
            float t = step / 8f;
            touch(MotionEvent.ACTION_MOVE, x1 + (ex1 - x1) * t, y1 + (ey1 - y1) * t, x2 + (ex2 - x2) * t, y2 + (ey2 - y2) * t);
        }
        // The second finger lifts first, then the first, closing the gesture.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ex1, ey1, ex2, ey2);
        touch(MotionEvent.ACTION_UP, ex1, ey1);
    }

    static boolean near(int expected, int actual) {
        // A gap under 60 in each of red, green and blue passes, covering JPEG loss and blurred
        // edges; alpha is not compared.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 60
                && Math.abs(Color.green(expected) - Color.green(actual)) < 60
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 60;
    }

    static void assertColour(int expected, Bitmap bitmap, int x, int y) {
        int actual = bitmap.getPixel(x, y);
        // The message shows the pixel's ARGB, so a failure tells what colour was there.
        assertTrue(String.format("pixel (%d, %d) is #%08X", x, y, actual), near(expected, actual));
    }

    /**
     * A zoom-area-sized image whose quarters hold these colours.
     */
    static void assertQuarters(Bitmap image, int topLeft, int topRight, int bottomLeft, int bottomRight) {
        // 640 is the zoom area, twice the 320 px screen width. The points sampled are the centres
        // of the quarters, 160 px clear of each seam.
        assertEquals(640, image.getWidth());
        assertEquals(640, image.getHeight());
        assertColour(topLeft, image, 160, 160);
        assertColour(topRight, image, 480, 160);
        assertColour(bottomLeft, image, 160, 480);
        assertColour(bottomRight, image, 480, 480);
    }

    static boolean hasImage(ImageView view) {
        // An image view with no drawable counts as empty; the cast expects a BitmapDrawable
        // otherwise.
        return view.getDrawable() != null && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    Bitmap square() {
        // The square drawn into a bitmap of its size, what the user sees through the masks.
        return GlobalApplication.getGlobalApplication().getBitmapFromView(view(R.id.image_flow_square_area));
    }

    @Test
    public void startOpensTheFrontCameraInTheCentredSquare() throws Exception {
        start();
        // Gives posted and delayed start-up work 100 ms of looper time to run.
        idleFor(100);

        assertEquals("SHOOT_1", state());
        assertEquals(320, view(R.id.image_flow_square_area).getWidth());
        assertEquals(320, view(R.id.image_flow_square_area).getHeight());
        assertEquals(640, view(R.id.image_flow_move_layout).getWidth());
        // The 640 px layout centred in the 320 px square needs a scroll of (640 - 320) / 2 = 160
        // on each axis.
        assertEquals(160, view(R.id.image_flow_movable_area).getScrollX());
        assertEquals(160, view(R.id.image_flow_movable_area).getScrollY());
        // Id 1 is the front camera registered in setUp.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, cameraViews());
        // Once the preview's surface is there, the camera shows on it.
        TextureView preview = (TextureView) ((ViewGroup) view(R.id.image_flow_camera_holder)).getChildAt(0);
        // The test hands the listener a surface itself. The callback starts the preview when a
        // camera is open.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 640);
        // The camera is read through two private fields, first of the activity and then of the
        // object found there.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "camPreview"), "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        assertEquals(View.VISIBLE, view(R.id.activity_image_flow_btn_middle).getVisibility());
        assertEquals(View.GONE, view(R.id.activity_image_flow_btn_back).getVisibility());
        assertEquals(View.GONE, view(R.id.activity_image_flow_btn_next).getVisibility());

        // The masks: grey top and bottom, black right, the camera's left.
        Bitmap square = square();
        // At x 160, y 40 lies in the square's top triangle and y 280 in its bottom one; (280, 160)
        // lies in its right triangle.
        assertColour(0xFF808080, square, 160, 40);
        assertColour(0xFF808080, square, 160, 280);
        assertColour(Color.BLACK, square, 280, 160);

        ViewGroup rows = view(R.id.activity_image_flow_sharelayout);
        // With no share targets installed, two rows are expected.
        assertEquals(2, rows.getChildCount());
    }

    @Test
    public void firstShotFillsLeftWithThePictureAndRightWithItsMirror() throws Exception {
        start();
        // Read before the shot: stopCamera sets the field to null, so the camera could not be
        // reached afterwards.
        Camera frontCamera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "camPreview"), "camera");
        shoot();

        assertEquals("preview_1", state());
        // The front shot is turned 0 degrees, so its quarters match the picture.
        assertQuarters(globals.leftImage, RED, BLUE, GREEN, YELLOW);
        // The mirror swaps the columns: red, blue becomes blue, red.
        assertQuarters(globals.rightImage, BLUE, RED, YELLOW, GREEN);
        assertTrue(hasImage(view(R.id.image_flow_left_image)));
        assertEquals(View.VISIBLE, view(R.id.activity_image_flow_btn_back).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.activity_image_flow_btn_next).getVisibility());
        assertEquals(View.GONE, view(R.id.activity_image_flow_btn_middle).getVisibility());
        // Leaving the shoot state stops and releases the camera.
        assertTrue(shadowOf(frontCamera).isReleased());

        // The left triangle shows the shot, the right one its mirror image (red where the shot
        // itself is blue), and top and bottom keep their grey overlays.
        Bitmap square = square();
        // With the scroll at 160, square point (40, 100) is zoom-area point (200, 260), the
        // top-left quarter, red. Point (280, 100) is zoom-area (440, 260), where the mirror is red
        // too.
        assertColour(RED, square, 40, 100);
        assertColour(RED, square, 280, 100);
        // There the shot itself is blue, which shows the right triangle is drawn from the mirror.
        assertColour(BLUE, globals.leftImage, 440, 260);
        assertColour(0xFF808080, square, 160, 40);
        assertColour(0xFF808080, square, 160, 280);
    }

    @Test
    public void dragAndPinchMoveAPairAsMirrorImages() throws Exception {
        start();
        shoot();
        TouchableMovableImageView left = view(R.id.image_flow_left_image);
        TouchableMovableImageView right = view(R.id.image_flow_right_image);

        // Two fingers inside LEFT spread apart: both images zoom in.
        pinch(20, 60, 20, 260, 1.5f);
        // Leaves time for any spring-back animation to end before the zoom is read.
        idleFor(1000);
        assertTrue(left.getCurrentZoom() > 1.1f);
        assertEquals(left.getCurrentZoom(), right.getCurrentZoom(), 0.001f);

        // A drag inside LEFT: the left image follows the finger, the right one mirrors it.
        float leftX = left.getScrollPosition().x, rightX = right.getScrollPosition().x, y = left.getScrollPosition().y;
        drag(40, 160, 20, 10);
        // follow subtracts dx over the displayed width, 640 x zoom with a 640 px view. The mirror
        // moves with direction -1, so it adds the same step.
        float step = 20f / (640 * left.getCurrentZoom());
        assertEquals(leftX - step, left.getScrollPosition().x, 0.001f);
        assertEquals(rightX + step, right.getScrollPosition().x, 0.001f);
        assertEquals(y - 10f / (640 * left.getCurrentZoom()), left.getScrollPosition().y, 0.001f);
        // Only x is mirrored; both images move by the same y.
        assertEquals(left.getScrollPosition().y, right.getScrollPosition().y, 0.001f);

        // A pinch past the largest zoom springs back to it once the fingers lift.
        pinch(20, 60, 20, 260, 5f);
        assertTrue(left.getCurrentZoom() > left.maxScale);
        idleFor(1000);
        // The 1000 ms of looper time covers the 300 ms ZOOM_TIME of a zoom animation.
        assertEquals(left.maxScale, left.getCurrentZoom(), 0.001f);
        assertEquals(right.maxScale, right.getCurrentZoom(), 0.001f);

        // Panning is held inside the image: drags far to the right stop at its left edge.
        for (int i = 0; i < 5; i++) {
            // Five drags of 140 px ask for far more travel than is left, so updateMatrix stops the
            // centre at its bound.
            drag(10, 160, 140, 0);
        }
        // The lower bound is 320 / (640 x maxScale); with maxScale 3 that is 1/6. The mirror moves
        // the other way and stops at 1 minus it.
        assertEquals(320f / (640 * left.maxScale), left.getScrollPosition().x, 0.001f);
        assertEquals(1 - 320f / (640 * right.maxScale), right.getScrollPosition().x, 0.001f);

        // In the second preview a drag inside TOP moves the top and bottom pair.
        click(R.id.activity_image_flow_btn_next);
        shoot();
        TouchableMovableImageView top = view(R.id.image_flow_top_image);
        TouchableMovableImageView bottom = view(R.id.image_flow_bottom_image);
        // At y 20 the top triangle spans x 20 to 300, so both fingers start inside TOP.
        pinch(60, 20, 260, 20, 1.5f);
        idleFor(1000);
        float topX = top.getScrollPosition().x, bottomX = bottom.getScrollPosition().x;
        drag(160, 20, 20, 0);
        assertTrue(top.getScrollPosition().x < topX);
        // The two images of the pair move by the same amount in opposite x directions.
        assertEquals(topX - top.getScrollPosition().x, bottom.getScrollPosition().x - bottomX, 0.001f);
    }

    @Test
    public void backStepsOneStateBackAndLeavesFromTheFirstShot() throws Exception {
        start();
        shoot();
        // Back from preview_1 is expected to drop the shot and show the camera again.
        click(R.id.activity_image_flow_btn_back);
        assertEquals("SHOOT_1", state());
        assertFalse(hasImage(view(R.id.image_flow_left_image)));
        assertEquals(1, cameraViews());
        assertEquals(View.GONE, view(R.id.activity_image_flow_btn_back).getVisibility());

        shoot();
        click(R.id.activity_image_flow_btn_next);
        assertEquals("SHOOT_2", state());
        // The first shot is done, so back here returns to preview_1. The camera is removed later,
        // hence the wait.
        activity.onBackPressed();
        assertEquals("preview_1", state());
        until(() -> cameraViews() == 0);
        // The first shot stays when coming back from the second camera.
        assertTrue(hasImage(view(R.id.image_flow_left_image)));

        click(R.id.activity_image_flow_btn_next);
        shoot();
        assertEquals("preview_2_non_confirmed", state());
        activity.onBackPressed();
        assertEquals("SHOOT_2", state());

        // The shot is started but not waited for. Three back presses are still expected to end on
        // SHOOT_1 with the activity open.
        click(R.id.activity_image_flow_btn_middle);
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals("SHOOT_1", state());
        assertFalse(activity.isFinishing());
        // Only a back press in SHOOT_1 is expected to finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondShotOpensTheBackCameraAndFillsTopAndBottom() throws Exception {
        start();
        shoot();
        // Volume-down takes no shot outside the shoot states.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals("preview_1", state());

        click(R.id.activity_image_flow_btn_next);
        assertEquals("SHOOT_2", state());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, view(R.id.activity_image_flow_bottom_black_back).getVisibility());

        // In SHOOT_2 the key takes the shot and is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        until(() -> cameraViews() == 0);
        assertEquals("preview_2_non_confirmed", state());
        // lastShot is the camera that took the last picture; it is expected to be released once
        // the shot is in.
        assertTrue(shadowOf(ShotCamera.lastShot).isReleased());
        // The back sensor's picture is turned a quarter clockwise to stand upright.
        assertQuarters(globals.topImage, GREEN, RED, YELLOW, BLUE);
        // The bottom image is the top one mirrored: green, red becomes red, green.
        assertQuarters(globals.bottomImage, RED, GREEN, BLUE, YELLOW);
        assertTrue(hasImage(view(R.id.image_flow_top_image)));
        // The first shot stays.
        assertQuarters(globals.leftImage, RED, BLUE, GREEN, YELLOW);
    }

    @Test
    public void confirmShowsEditAndShare() throws Exception {
        reachConfirmed();
        ImageView edit = view(R.id.activity_image_flow_btn_middle);
        ImageView share = view(R.id.activity_image_flow_btn_next);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(View.VISIBLE, share.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.activity_image_flow_btn_back).getVisibility());
        // getCreatedFromResId names the resource a drawable came from, so the icons are checked by
        // resource and not by pixels.
        assertEquals(R.drawable.icon_edit, shadowOf(edit.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon_share_android, shadowOf(share.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void editTogglesTheRingAndDraggingItMovesTheComposition() throws Exception {
        reachConfirmed();
        ImageView edit = view(R.id.activity_image_flow_btn_middle);
        View ring = view(R.id.image_flow_move_ring);
        View scroll = view(R.id.image_flow_movable_area);

        click(R.id.activity_image_flow_btn_middle);
        // The first click of edit shows the ring and swaps the icon to a check.
        assertEquals(View.VISIBLE, ring.getVisibility());
        assertEquals(R.drawable.icon_circle_check, shadowOf(edit.getDrawable()).getCreatedFromResId());

        // The ring sits at the zoom area's centre, in the middle of the square.
        touch(MotionEvent.ACTION_DOWN, 160, 160);
        touch(MotionEvent.ACTION_MOVE, 130, 140);
        // The finger moved by (-30, -20) and the scroll grew by 30 and 20, to 190 and 180, so the
        // composition follows the finger.
        assertEquals(190, scroll.getScrollX());
        assertEquals(180, scroll.getScrollY());
        touch(MotionEvent.ACTION_MOVE, -400, -400);
        touch(MotionEvent.ACTION_UP, -400, -400);
        // The far drag is held at 640 - 320 = 320, the largest scroll that keeps the 640 px layout
        // covering the 320 px square.
        assertEquals(320, scroll.getScrollX());
        assertEquals(320, scroll.getScrollY());

        click(R.id.activity_image_flow_btn_middle);
        // The second click hides the ring with INVISIBLE, not GONE, and brings back the edit icon.
        assertEquals(View.INVISIBLE, ring.getVisibility());
        assertEquals(R.drawable.icon_edit, shadowOf(edit.getDrawable()).getCreatedFromResId());
    }

    static String rowName(ViewGroup rows, int index) {
        // Each row carries its label in a text view with this id.
        return ((TextView) rows.getChildAt(index).findViewById(R.id.row_layout_share_item_name)).getText().toString();
    }

    @Test
    public void shareOpensAndClosesThePanel() throws Exception {
        reachConfirmed();
        View panel = view(R.id.activity_image_flow_sharelayout_scroll);
        ViewGroup rows = view(R.id.activity_image_flow_sharelayout);
        assertEquals(2, rows.getChildCount());
        // With no share targets installed, only these two rows are expected, in this order.
        assertEquals("Photos", rowName(rows, 0));
        assertEquals("More", rowName(rows, 1));

        click(R.id.activity_image_flow_btn_next);
        idleFor(1000);
        // Opened, the panel wraps its content and has a height.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, panel.getLayoutParams().height);
        assertTrue(panel.getHeight() > 0);

        click(R.id.activity_image_flow_btn_next);
        idleFor(1000);
        // The share button toggles: a second click closes the panel to height 0.
        assertEquals(0, panel.getHeight());

        click(R.id.activity_image_flow_btn_next);
        idleFor(1000);
        // The close control also closes an open panel.
        view(R.id.activity_image_flow_sharelayout_close).performClick();
        idleFor(1000);
        assertEquals(0, panel.getHeight());
    }

    File galleryFolder() {
        // The folder saveToGallery writes into.
        return new File(Environment.getExternalStorageDirectory(), "DCIM/Reflexions");
    }

    @Test
    public void photosSavesTheVisibleSquareToTheGallery() throws Exception {
        reachConfirmed();
        ViewGroup rows = view(R.id.activity_image_flow_sharelayout);
        Bitmap square = square();

        rows.getChildAt(0).performClick();
        File[] saved = galleryFolder().listFiles();
        // Exactly one file is expected, named by saveToGallery's pattern of reflexion_, a
        // millisecond count and .jpg.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("reflexion_\\d+\\.jpg"));
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved image is the 320 px square, not the 640 px zoom area.
        assertEquals(320, jpeg.getWidth());
        assertEquals(320, jpeg.getHeight());
        for (int[] point : new int[][]{{40, 160}, {280, 160}, {160, 40}, {160, 280}}) {
            // One point per triangle, compared with the square's own pixels rather than fixed
            // colours.
            assertColour(square.getPixel(point[0], point[1]), jpeg, point[0], point[1]);
        }
        assertEquals("Saved to gallery", ShadowToast.getTextOfLatestToast());
        // saveToGallery hands the saved path to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));

        // When the folder cannot be made, nothing is saved and no toast is shown.
        ShadowToast.reset();
        for (File file : saved) {
            file.delete();
        }
        // With the folder replaced by a plain file, mkdirs fails and opening the JPEG inside it
        // throws. saveToGallery then logs and returns null, and no toast is expected.
        galleryFolder().delete();
        // True proves the path was free, so the folder is now really a file.
        assertTrue(galleryFolder().createNewFile());
        rows.getChildAt(0).performClick();
        assertNull(ShadowToast.getLatestToast());
    }

    static void installShareTarget(String packageName, String label) throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Installs a package with an activity that accepts ACTION_SEND of any image type, so a
        // query for share targets finds it.
        packageManager.installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packageManager.addIntentFilterForActivity(component, filter);
    }

    Bitmap decode(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void shareToAnAppSendsTheSquareToThatPackage() throws Exception {
        installShareTarget("com.instagram.android", "Instagram");
        installShareTarget("com.tencent.mm", "WeChat");
        // Three targets are installed, but only two get rows of their own: four rows in all.
        installShareTarget("com.example.other", "Other");
        reachConfirmed();
        ViewGroup rows = view(R.id.activity_image_flow_sharelayout);
        assertEquals(4, rows.getChildCount());
        assertEquals("WeChat", rowName(rows, 0));
        assertEquals("Instagram", rowName(rows, 1));
        assertEquals("Photos", rowName(rows, 2));
        assertEquals("More", rowName(rows, 3));

        rows.getChildAt(1).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The intent is aimed at the chosen row's package alone.
        assertEquals("com.instagram.android", sent.getPackage());
        assertEquals("#Reflexion", sent.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(320, decode(stream).getWidth());
        // Sharing still leaves just one copy in the gallery folder.
        assertEquals(1, galleryFolder().listFiles().length);

        // Back in the app, the shared copy is deleted.
        File shared = new File(GlobalApplication.getGlobalApplication().pictureURLForShare);
        assertTrue(shared.exists());
        controller.pause().resume();
        assertFalse(shared.exists());
        // After pause and resume the copy is gone and the path is back to empty.
        assertEquals("", GlobalApplication.getGlobalApplication().pictureURLForShare);

        // WeChat gets the picture without the hashtag extras.
        rows.getChildAt(0).performClick();
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // This target is expected to get the stream without the text extra.
        assertNull(sent.getStringExtra(Intent.EXTRA_TEXT));

        // The screen's other copy deletes its shared copy on return too.
        ActivityController<com.ixlalor.reflexions.presentation.ImageFlow> other = Robolectric.buildActivity(com.ixlalor.reflexions.presentation.ImageFlow.class).setup();
        ViewGroup otherRows = other.get().findViewById(R.id.activity_image_flow_sharelayout);
        // Waits because that screen's rows are filled later, not inside setup().
        until(() -> otherRows.getChildCount() == 4);
        otherRows.getChildAt(1).performClick();
        shared = new File(GlobalApplication.getGlobalApplication().pictureURLForShare);
        assertTrue(shared.exists());
        other.pause().resume();
        assertFalse(shared.exists());
    }

    @Test
    public void moreOffersTheSquareThroughTheSystemChooser() throws Exception {
        reachConfirmed();
        ViewGroup rows = view(R.id.activity_image_flow_sharelayout);
        // With no targets installed, row 1 is More.
        rows.getChildAt(1).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(320, decode(send.getParcelableExtra(Intent.EXTRA_STREAM)).getWidth());
        // More sets no pending share path.
        assertEquals("", GlobalApplication.getGlobalApplication().pictureURLForShare);
    }

    @Test
    public void resetAsksAndOnYesStartsOver() throws Exception {
        reachConfirmed();

        click(R.id.activity_image_flow_btn_back);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is labelled No and keeps the state; the negative one, labelled Yes,
        // resets.
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("preview_2_confirmed", state());

        click(R.id.activity_image_flow_btn_back);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SHOOT_1", state());
        // A reset is expected to clear all four image views.
        for (int id : new int[]{R.id.image_flow_left_image, R.id.image_flow_right_image, R.id.image_flow_top_image, R.id.image_flow_bottom_image}) {
            assertFalse(hasImage(view(id)));
        }
        assertEquals(1, cameraViews());
        assertEquals(View.VISIBLE, view(R.id.activity_image_flow_btn_middle).getVisibility());
    }

    @Test
    public void deprecatedCameraFragmentsShootThroughImageFlow() throws Exception {
        start();
        depr_Camera2Fragment back = new depr_Camera2Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, back).commitNow();
        // Adding each fragment opens its camera: back id 0 first, then front id 1.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        depr_Camera1Fragment front = new depr_Camera1Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, front).commitNow();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        front.takePicture();
        shadowOf(Looper.getMainLooper()).idle();
        // A shot through the fragment reaches ImageFlow as the shoot button's does.
        assertEquals("preview_1", state());
        assertQuarters(globals.leftImage, RED, BLUE, GREEN, YELLOW);
        // Taken now, while the last shot is still the front camera's.
        Camera frontCamera = ShotCamera.lastShot;
        front.stopPreview();
        assertTrue(shadowOf(frontCamera).isReleased());
        // A second stop on the released camera is expected to pass without error.
        front.stopPreview();

        back.takePicture();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("preview_2_non_confirmed", state());
        assertQuarters(globals.topImage, GREEN, RED, YELLOW, BLUE);
        back.stopPreview();
        assertTrue(shadowOf(ShotCamera.lastShot).isReleased());
    }

    @Test
    public void deprecatedPreviewFragmentShowsSavesAndMovesThePair() throws Exception {
        start();
        shoot();
        // Set before the fragment is added, so its images are expected to start at zoom 2.
        globals.setFrontZoom(2);
        depr_Preview1Fragment preview = new depr_Preview1Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, preview).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // Adding the preview fragment is expected to write one picture to the gallery.
        assertEquals(1, galleryFolder().listFiles().length);
        TouchableMovableImageView left = activity.findViewById(R.id.fragment_preview1_left_image);
        TouchableMovableImageView right = activity.findViewById(R.id.fragment_preview1_right_image);
        // Identity, not equality: the fragment shows the very bitmaps held in the globals.
        assertTrue(((BitmapDrawable) left.getDrawable()).getBitmap() == globals.leftImage);
        assertTrue(((BitmapDrawable) right.getDrawable()).getBitmap() == globals.rightImage);

        // At zoom 2 the 640 px image shows 320 px wide in a 160 px view: a 20 px drag is 1/16.
        drag(40, 200, 20, 0);
        // 0.5 - 1/16 = 0.4375; the mirror moves the same step the other way, to 0.5625.
        assertEquals(0.5f - 1 / 16f, left.getScrollPosition().x, 0.001f);
        assertEquals(0.5f + 1 / 16f, right.getScrollPosition().x, 0.001f);

        // setMovements writes the images' positions and zoom back into the globals.
        preview.setMovements();
        assertEquals(left.getScrollPosition().x, globals.getFrontLeftCoords().x, 0.001f);
        assertEquals(right.getScrollPosition().x, globals.getFrontRightCoords().x, 0.001f);
        assertEquals(2f, globals.getFrontZoom(), 0.001f);
    }
}
