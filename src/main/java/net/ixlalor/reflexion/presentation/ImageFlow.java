/*
 * Runs a two-shot capture flow and then lets the user pan, save or share the result. The front
 * camera fills the left and right images, the back camera fills the top and bottom images, and the
 * four are shown through triangle masks inside a square window over a larger scrollable area.
 * currentState moves SHOOT_1, preview_1, SHOOT_2, preview_2_non_confirmed, preview_2_confirmed,
 * and goBack walks it backwards. Each transition disables the buttons, sets the state, then calls
 * switchFragments, adjustButtons and adjustMasks in that order, then enables the buttons again.
 * Camera teardown after a shot runs from a short-lived thread through a main-thread handler, and
 * entering a shoot state cancels any teardown still pending.
 */
package net.ixlalor.reflexion.presentation;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixlalor.reflexion.R;
import com.ixlalor.reflexions.global.GlobalApplication;
import com.ixlalor.reflexions.global.GlobalApplication.TriangleType;
import com.ixlalor.reflexions.helpers.CameraPreview;
import com.ixlalor.reflexions.helpers.MaskableFrameLayout;
import com.ixlalor.reflexions.helpers.MyLog;
import com.ixlalor.reflexions.helpers.TouchableLinearLayout;
import com.ixlalor.reflexions.helpers.TouchableMovableImageView;
import com.ixlalor.reflexions.helpers.TwoDScrollView;

public class ImageFlow extends FragmentActivity{

    /**
     * Raw screen point of the previous drag step for MoveImage. initializeActivityElements binds
     * it to the shared middlePoint object of the global variables, so each set() on it also writes
     * into that shared point.
     */
    private PointF last;

    /**
     * Preview built on entry to a shoot state and stopped by removeCameraHandler. It stays null
     * until SHOOT_1 is first entered, and takePicture checks for that.
     */
    private CameraPreview camPreview = null;

    private ImageView btnBack, btnMiddle, btnNext, btnMoveImage;
    private TextView bottomBlackBackground, colorLeft, colorRight, colorBottom, colorTop;

    private ScrollView shareScroll;
    private LinearLayout shareLayout;

    private RelativeLayout buttonLayout, moveLayout;
    private FrameLayout cameraFragmentLayout, squareLayout;
    private TwoDScrollView myScroll;

    private TouchableMovableImageView leftImage, rightImage, topImage, bottomImage;

    /**
     * Every one of switchFragments, adjustButtons and adjustMasks switches on this value, so it
     * must be set before they are called.
     */
    private ImageFlowState currentState = ImageFlowState.SHOOT_1;

    private MaskableFrameLayout maskLeft, maskRight, maskTop, maskBottom;
    private TouchableLinearLayout leftRight;

    /**
     * screenWidth is the side of the visible square. zoomAreaWidth is the side of the larger area
     * behind it that can be scrolled.
     */
    public int screenHeight = 0, screenWidth = 0, zoomAreaWidth;

    /**
     * True while the share panel is expanded. goBack and the reset dialog read it to decide
     * whether to collapse the panel first.
     */
    private boolean isShareShowing = false;

    /**
     * Latest thread started to tear down the camera after a shot. A following shoot state
     * interrupts and joins it. It is never set back to null, so once any preview has run, each
     * later shoot entry also runs the removal step synchronously before the new preview is built.
     */
    private Thread removeCameraThread = null;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set here, but the views are set up later through initializeActivity.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_flow);

        // The thread only posts a message, so initializeActivityElements runs on the main thread
        // after onCreate has returned.
        Thread t = new Thread(initializeActivity);
        t.start();
    }

    Runnable initializeActivity = new Runnable() {
        public void run() {
            initializeActivityHandler.sendEmptyMessage(0);
        }
    };

    /**
     * The handler is created while the activity is constructed, so it is bound to the main looper
     * and may touch views.
     */
    Handler initializeActivityHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            initializeActivityElements();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume-down acts as the shutter only in the two shoot states. In any other state the
        // case falls through into default, and the key keeps its normal behavior.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (currentState == ImageFlowState.SHOOT_1 || currentState == ImageFlowState.SHOOT_2) {
                    takePicture();
                    return true;
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        // pictureURLForShare holds the path of the file written by the last ShareItem share, and
        // an empty string means nothing is pending. On return the file is deleted by its path,
        // then by its canonical path, then by name from app-private storage. The field is then
        // cleared, so the deletion is not retried.
        if (!GlobalApplication.getGlobalApplication().pictureURLForShare.equals("")) {

            File file = new File(GlobalApplication.getGlobalApplication().pictureURLForShare);
            file.delete();

            if (file.exists()) {

                try {
                    file.getCanonicalFile().delete();

                    if (file.exists()) {
                        getApplicationContext().deleteFile(file.getName());
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            GlobalApplication.getGlobalApplication().pictureURLForShare = "";

        }

        super.onResume();
    }

    /**
     * Looks up the views and sizes the square window and the zoom area. It hands leftRight its
     * references, sets the four masks and schedules the first centering scroll. It then enters the
     * initial state and builds the share list, which is built only here.
     */
    private void initializeActivityElements() {
        btnBack = (ImageView) findViewById(R.id.activity_image_flow_btn_back);
        btnMiddle = (ImageView) findViewById(R.id.activity_image_flow_btn_middle);
        btnNext = (ImageView) findViewById(R.id.activity_image_flow_btn_next);
        cameraFragmentLayout = (FrameLayout) findViewById(R.id.image_flow_camera_holder);
        squareLayout = (FrameLayout) findViewById(R.id.image_flow_square_area);
        myScroll = (TwoDScrollView) findViewById(R.id.image_flow_movable_area);
        moveLayout = (RelativeLayout) findViewById(R.id.image_flow_move_layout);
        buttonLayout = (RelativeLayout) findViewById(R.id.activity_editimage_controls);
        btnMoveImage = (ImageView) findViewById(R.id.image_flow_move_ring);
        shareScroll = (ScrollView) findViewById(R.id.activity_image_flow_sharelayout_scroll);
        shareLayout = (LinearLayout) findViewById(R.id.activity_image_flow_sharelayout);
        bottomBlackBackground = (TextView) findViewById(R.id.activity_image_flow_bottom_black_back);
        maskLeft = (MaskableFrameLayout) findViewById(R.id.image_flow_mask_left);
        maskRight = (MaskableFrameLayout) findViewById(R.id.image_flow_mask_right);
        maskTop = (MaskableFrameLayout) findViewById(R.id.image_flow_mask_top);
        maskBottom = (MaskableFrameLayout) findViewById(R.id.image_flow_mask_bottom);
        colorLeft = (TextView) findViewById(R.id.image_flow_mask_left_color);
        colorRight = (TextView) findViewById(R.id.image_flow_mask_right_color);
        colorTop = (TextView) findViewById(R.id.image_flow_mask_top_color);
        colorBottom = (TextView) findViewById(R.id.image_flow_mask_bottom_color);
        leftImage = (TouchableMovableImageView) findViewById(R.id.image_flow_left_image);
        rightImage = (TouchableMovableImageView) findViewById(R.id.image_flow_right_image);
        topImage = (TouchableMovableImageView) findViewById(R.id.image_flow_top_image);
        bottomImage = (TouchableMovableImageView) findViewById(R.id.image_flow_bottom_image);

        btnMoveImage.setOnTouchListener(new MoveImage());

        btnBack.setOnClickListener(new Back());

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The square window takes the screen width for both width and height, so it stays square
        // in either orientation.
        screenHeight = size.y;
        screenWidth = size.x;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) squareLayout.getLayoutParams();
        lp.width = screenWidth;
        lp.height = screenWidth;

        // Both dimensions of the zoom area come from the screen width times doubleScrollZoom. For
        // example, a width of 1080 with a factor of 1.5 gives 1620 for each side.
        zoomAreaWidth = (int) (screenWidth * GlobalApplication.getGlobalApplication().getGlobalVariables().doubleScrollZoom);
        int zoomAreaHeight = (int) (screenWidth * GlobalApplication.getGlobalApplication().getGlobalVariables().doubleScrollZoom);

        // The old points are reset for the new area size before last is read, because last is
        // taken from middlePoint on the next line.
        GlobalApplication.getGlobalApplication().getGlobalVariables().resetOldPoints(zoomAreaWidth, zoomAreaHeight);

        last = GlobalApplication.getGlobalApplication().getGlobalVariables().middlePoint;

        // These offsets center the square window in the zoom area. For example, (1620 - 1080) / 2
        // = 270 for both. adjustButtons scrolls back to them on each shoot state.
        leftScroll = (zoomAreaWidth - screenWidth) / 2;
        topScroll = (zoomAreaHeight - screenWidth) / 2;

        // The scroll view is the square window. The move layout and the camera holder take the
        // full zoom area, so the preview covers everything that can be scrolled into view.
        ViewGroup.LayoutParams scrollParams = myScroll.getLayoutParams();
        scrollParams.width = screenWidth;
        scrollParams.height = screenWidth;

        ViewGroup.LayoutParams moveParams = moveLayout.getLayoutParams();
        moveParams.width = zoomAreaWidth;
        moveParams.height = zoomAreaHeight;

        ViewGroup.LayoutParams camParams = cameraFragmentLayout.getLayoutParams();
        camParams.height = zoomAreaHeight;
        camParams.width = zoomAreaWidth;

        LinearLayout topBot = (LinearLayout) findViewById(R.id.image_flow_topbot_layout);
        leftRight = (TouchableLinearLayout) findViewById(R.id.image_flow_leftright_layout);

        // leftRight gets the scroll view and all four images. Its state field is also read by
        // MoveImage to decide whether a drag may pan.
        leftRight.setMyScroll(myScroll);
        leftRight.setLeftImage(leftImage);
        leftRight.setRightImage(rightImage);
        leftRight.setTopImage(topImage);
        leftRight.setBottomImage(bottomImage);

        ViewGroup.LayoutParams topBotParams = topBot.getLayoutParams();
        topBotParams.height = zoomAreaHeight;
        topBotParams.width = zoomAreaWidth;

        ViewGroup.LayoutParams leftRightParams = leftRight.getLayoutParams();
        leftRightParams.height = zoomAreaHeight;
        leftRightParams.width = zoomAreaWidth;

        // Each triangle drawable is generated for the full zoom area and becomes the mask of the
        // frame for its side.
        Drawable topMask = GlobalApplication.getGlobalApplication().getTriangle(zoomAreaWidth, zoomAreaHeight, GlobalApplication.TriangleType.TOP);
        Drawable bottomMask = GlobalApplication.getGlobalApplication().getTriangle(zoomAreaWidth, zoomAreaHeight, GlobalApplication.TriangleType.BOTTOM);
        Drawable leftMask = GlobalApplication.getGlobalApplication().getTriangle(zoomAreaWidth, zoomAreaHeight, GlobalApplication.TriangleType.LEFT);
        Drawable rightMask = GlobalApplication.getGlobalApplication().getTriangle(zoomAreaWidth, zoomAreaHeight, GlobalApplication.TriangleType.RIGHT);

        maskTop.setMask(topMask);
        maskBottom.setMask(bottomMask);
        maskLeft.setMask(leftMask);
        maskRight.setMask(rightMask);

        RelativeLayout close = (RelativeLayout) findViewById(R.id.activity_image_flow_sharelayout_close);
        close.setOnClickListener(new CloseShare());

        {
            // A scroll position can only stick once layout has given the scroll view a size. The
            // listener centers the view once and then removes itself, so later layouts do not
            // re-center it.
            ViewTreeObserver vto = myScroll.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    myScroll.scrollTo(leftScroll, topScroll);
                    ViewTreeObserver obs = myScroll.getViewTreeObserver();
                    obs.removeGlobalOnLayoutListener(this);
                }
            });
        }

        // currentState starts as SHOOT_1, so this first pass starts the front camera and sets the
        // shooting controls.
        switchFragments();
        adjustButtons();
        adjustMasks();
        generateShareView();
    }

    @SuppressLint("InflateParams")
    private void generateShareView() {

        // Lists the activities that accept a JPEG ACTION_SEND and keeps only the packages in
        // allowedPackages. It adds one row per kept package in a fixed priority order, then always
        // adds a Photos row and a More row.
        final Intent shareIntent = new Intent(Intent.ACTION_SEND, null);
        shareIntent.setType("image/jpeg");

        // Each ResolveInfo here is one activity, so a single package can appear more than once.
        final List<ResolveInfo> pkgAppsList = getApplicationContext().getPackageManager().queryIntentActivities(shareIntent, PackageManager.GET_SIGNATURES);

        Map<String, String> packages = new HashMap<>();

        ArrayList<String> allowedPackages = new ArrayList<>();
        allowedPackages.add("com.instagram.android");
        allowedPackages.add("com.sina.weibo");
        allowedPackages.add("com.tencent.mm");
        allowedPackages.add("com.facebook.katana");
        allowedPackages.add("com.twitter.android");

        for (ResolveInfo infos : pkgAppsList) {

            MyLog.e("ImageFlow", "sharing options. package: " + infos.activityInfo.applicationInfo.packageName + ", name: " + infos.activityInfo.applicationInfo.loadLabel(getPackageManager()).toString());

            // The containsKey check keeps the label of the first activity found when a package
            // offers several share targets.
            if (!packages.containsKey(infos.activityInfo.applicationInfo.packageName) && allowedPackages.contains(infos.activityInfo.applicationInfo.packageName)) {
                String name = infos.activityInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                packages.put(infos.activityInfo.applicationInfo.packageName, name);
            }
        }

        // Each pass emits the highest-priority package still in the map and removes it, so no
        // package is listed twice. For example, with only the WeChat and Twitter packages kept,
        // pass 0 emits WeChat, pass 1 emits Twitter, and passes 2 to 5 add nothing.
        for (int i = 0; i < 6; i++) {

            Drawable appIcon = null;
            String currentPackage = "";
            String currentName = "";

            if (packages.containsKey("com.sina.weibo")) {
                appIcon = ContextCompat.getDrawable(this, R.drawable.icon_weibo);
                currentPackage = "com.sina.weibo";
                currentName = packages.get(currentPackage);
                packages.remove(currentPackage);
            } else if (packages.containsKey("com.tencent.mm")) {
                appIcon = ContextCompat.getDrawable(this, R.drawable.icon_wechat);
                currentPackage = "com.tencent.mm";
                currentName = packages.get(currentPackage);
                packages.remove(currentPackage);
            } else if (packages.containsKey("com.instagram.android")) {
                appIcon = ContextCompat.getDrawable(this, R.drawable.icon_instagram);
                currentPackage = "com.instagram.android";
                currentName = packages.get(currentPackage);
                packages.remove(currentPackage);
            } else if (packages.containsKey("com.facebook.katana")) {
                appIcon = ContextCompat.getDrawable(this, R.drawable.icon_facebook);
                currentPackage = "com.facebook.katana";
                currentName = packages.get(currentPackage);
                packages.remove(currentPackage);
            } else if (packages.containsKey("com.twitter.android")) {
                appIcon = ContextCompat.getDrawable(this, R.drawable.icon_twitter);
                currentPackage = "com.twitter.android";
                currentName = packages.get(currentPackage);
                packages.remove(currentPackage);
            } else if (packages.containsKey("com.google.android.apps.photos")) {
                appIcon = ContextCompat.getDrawable(this, R.drawable.icon_save_to_gallery);
                currentPackage = "com.google.android.apps.photos";
                currentName = packages.get(currentPackage);
                packages.remove(currentPackage);
            }

            // An empty currentPackage means that no candidate was left on this pass, so no row is
            // added.
            if (!currentPackage.equals("")) {

                View itemView = getLayoutInflater().inflate(R.layout.row_layout_share_item, null);

                TextView nameTxt = (TextView) itemView.findViewById(R.id.row_layout_share_item_name);
                ImageView imageImg = (ImageView) itemView.findViewById(R.id.row_layout_share_item_image);
                TextView divider = (TextView) itemView.findViewById(R.id.row_layout_share_item_divider);

                // Only a row added on the first pass gets the black divider.
                if (i == 0) {
                    divider.setBackgroundColor(getResources().getColor(R.color.black));
                }

                nameTxt.setText(currentName);
                imageImg.setImageDrawable(appIcon);

                itemView.setOnClickListener(new ShareItem());
                // The tag carries the package name, which ShareItem reads to target its intent.
                itemView.setTag(currentPackage);

                shareLayout.addView(itemView);
            }
        }
        // This row always appears. It saves the square image without launching any other app.
        Drawable appIcon = ContextCompat.getDrawable(this, R.drawable.icon_save_to_gallery);

        View itemView = getLayoutInflater().inflate(R.layout.row_layout_share_item, null);

        TextView nameTxt = (TextView) itemView.findViewById(R.id.row_layout_share_item_name);
        ImageView imageImg = (ImageView) itemView.findViewById(R.id.row_layout_share_item_image);

        nameTxt.setText("Photos");
        imageImg.setImageDrawable(appIcon);

        itemView.setOnClickListener(new SaveToGallery());

        shareLayout.addView(itemView);

        // This row always appears. It hands the image to the system chooser.
        appIcon = ContextCompat.getDrawable(this, R.drawable.icon_more);

        itemView = getLayoutInflater().inflate(R.layout.row_layout_share_item, null);

        nameTxt = (TextView) itemView.findViewById(R.id.row_layout_share_item_name);
        imageImg = (ImageView) itemView.findViewById(R.id.row_layout_share_item_image);

        nameTxt.setText("More");
        imageImg.setImageDrawable(appIcon);

        itemView.setOnClickListener(new More());

        shareLayout.addView(itemView);

    }

    /**
     * Waits 50 ms and then posts the teardown message. If it is interrupted during the sleep, it
     * posts nothing, and that is how switchFragments cancels a pending teardown.
     */
    Runnable removeCamera = new Runnable() {
        public void run() {
            try {
                Thread.sleep(50);
                removeCameraHandler.sendEmptyMessage(0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler removeCameraHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {

            if (camPreview != null) {
                camPreview.stopCamera();
            }

            cameraFragmentLayout.removeAllViews();

        }
    };

    public void switchFragments(Fragment fragment, String tag, boolean mainLayout) {
    }

    /**
     * Passes the state to leftRight. It then either builds a fresh camera preview for a shoot
     * state, or loads the captured bitmaps and schedules the camera teardown for a preview state.
     */
    public void switchFragments() {
        leftRight.setCurrentState(currentState);

        // A removal still pending from a preview would stop the camera that a shoot state opens
        // below, so it is cancelled and run now.
        if (removeCameraThread != null && (currentState == ImageFlowState.SHOOT_1 || currentState == ImageFlowState.SHOOT_2)) {
            // After interrupt and join, the thread has either exited without posting or has
            // already posted. removeMessages then drops any posted copy, and the direct call stops
            // the old preview and clears the holder before the new TextureView is added.
            removeCameraThread.interrupt();
            try {
                removeCameraThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            removeCameraHandler.removeMessages(0);
            removeCameraHandler.handleMessage(null);
        }

        switch (currentState) {
            case SHOOT_1:

                // All four images are cleared so that the hasImage checks in both preview states
                // load the new captures.
                leftImage.setImageBitmap(null);
                rightImage.setImageBitmap(null);

                topImage.setImageBitmap(null);
                bottomImage.setImageBitmap(null);

                // A new TextureView fills the camera holder, which is the size of the zoom area.
                // The preview gets zoomAreaWidth as the scroll height and the screen width as the
                // initial frame width, and it uses the front camera.
                TextureView myTextureView = new TextureView(this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                myTextureView.setLayoutParams(params);
                camPreview = new CameraPreview(this, myTextureView);
                camPreview.setScrollViewHeight(zoomAreaWidth);
                camPreview.setInitialFrameWidth(screenWidth);
                camPreview.setCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                cameraFragmentLayout.addView(myTextureView);
                break;

            case preview_1:

                // The images load only when leftImage is empty. Stepping back from SHOOT_2 to
                // preview_1 therefore keeps the existing left and right images and their
                // placement, because SHOOT_2 clears only the top and bottom images.
                if (!hasImage(leftImage)) {
                    leftImage.setImageBitmap(GlobalApplication.getGlobalApplication().getGlobalVariables().leftImage);
                    rightImage.setImageBitmap(GlobalApplication.getGlobalApplication().getGlobalVariables().rightImage);

                    // The left and right images are placed from the stored front-camera zoom and
                    // the per-side coordinates.
                    leftImage.setZoomCustomFromFront(GlobalApplication.getGlobalApplication().getGlobalVariables().getFrontZoom(), GlobalApplication.getGlobalApplication().getGlobalVariables().getFrontLeftCoords().x, GlobalApplication.getGlobalApplication().getGlobalVariables().getFrontLeftCoords().y, TriangleType.LEFT);
                    rightImage.setZoomCustomFromFront(GlobalApplication.getGlobalApplication().getGlobalVariables().getFrontZoom(), GlobalApplication.getGlobalApplication().getGlobalVariables().getFrontRightCoords().x, GlobalApplication.getGlobalApplication().getGlobalVariables().getFrontRightCoords().y, TriangleType.RIGHT);

                }

                // The teardown runs 50 ms later on its own thread rather than inside this call.
                removeCameraThread = new Thread(removeCamera);
                removeCameraThread.start();

                break;

            case SHOOT_2:

                // Only the top and bottom images are cleared, so the front-camera images stay in
                // place while the back camera shoots.
                topImage.setImageBitmap(null);
                bottomImage.setImageBitmap(null);

                TextureView myTextureView2 = new TextureView(this);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                myTextureView2.setLayoutParams(params2);
                camPreview = new CameraPreview(this, myTextureView2);
                camPreview.setScrollViewHeight(zoomAreaWidth);
                camPreview.setInitialFrameWidth(screenWidth);
                // Same setup as SHOOT_1, but with the back camera.
                camPreview.setCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                cameraFragmentLayout.addView(myTextureView2);
                break;

            case preview_2_non_confirmed:

                // As in preview_1, the top and bottom images reload only when topImage is empty.
                if (!hasImage(topImage)) {
                    topImage.setImageBitmap(GlobalApplication.getGlobalApplication().getGlobalVariables().topImage);
                    bottomImage.setImageBitmap(GlobalApplication.getGlobalApplication().getGlobalVariables().bottomImage);

                    Rect rect = topImage.getDrawable().getBounds();
                    float zoom = zoomAreaWidth / rect.width() * 1.0f;

                    if (zoomAreaWidth > rect.width()) {
                        zoom = 1.0f * zoomAreaWidth / rect.width() + GlobalApplication.getGlobalApplication().getGlobalVariables().getBackZoom();
                    }

                    MyLog.e("ImageFlow", "blaa. rectWidth: " + rect.width() + ", rectHeight: " + rect.height());
                    MyLog.e("ImageFlow", "blaa. zoom: " + zoom);
                    MyLog.e("ImageFlow", "blaa. zoomAreaWidth: " + zoomAreaWidth);

                    // The top and bottom images are placed from the stored back-camera zoom and
                    // the per-side coordinates.
                    topImage.setZoomCustomFromFront(GlobalApplication.getGlobalApplication().getGlobalVariables().getBackZoom(), GlobalApplication.getGlobalApplication().getGlobalVariables().getBackTopCoords().x, GlobalApplication.getGlobalApplication().getGlobalVariables().getBackTopCoords().y, TriangleType.LEFT);
                    bottomImage.setZoomCustomFromFront(GlobalApplication.getGlobalApplication().getGlobalVariables().getBackZoom(), GlobalApplication.getGlobalApplication().getGlobalVariables().getBackBottomCoords().x, GlobalApplication.getGlobalApplication().getGlobalVariables().getBackBottomCoords().y, TriangleType.RIGHT);
                }

                removeCameraThread = new Thread(removeCamera);
                removeCameraThread.start();

                break;
            // Confirming changes no views, and ConfirmPreview2 does not call this method.
            case preview_2_confirmed:
                break;
            default:

                break;
        }
    }

    /**
     * Returns false when the view has no drawable, or when its drawable is a BitmapDrawable
     * holding no bitmap. Both count as an empty image for the load checks in switchFragments.
     */
    private boolean hasImage(@NonNull ImageView view) {
        Drawable drawable = view.getDrawable();
        boolean hasImage = (drawable != null);

        if (hasImage && (drawable instanceof BitmapDrawable)) {
            hasImage = ((BitmapDrawable) drawable).getBitmap() != null;
        }

        return hasImage;
    }

    @Override
    public void onBackPressed() {

        // System back leaves the activity only in SHOOT_1. In any other state it moves one step
        // back instead.
        if (goBack(false)) {
            super.onBackPressed();
        }

    }

    /**
     * Returns true only in SHOOT_1, and there it returns before enableButtons, so the buttons stay
     * disabled while the activity closes. In preview_2_confirmed the state does not change, so
     * back only collapses the share panel and reapplies the same layout. Only the on-screen button
     * vibrates.
     */
    private boolean goBack(boolean usesButton) {
        disableButtons();

        if (usesButton) {
            GlobalApplication.getGlobalApplication().vibrate();
        }

        if (isShareShowing) {
            isShareShowing = false;

            collapse(shareScroll);
        }

        switch (currentState) {
            case SHOOT_1:

                return true;
            case preview_1:
                currentState = ImageFlowState.SHOOT_1;
                break;
            case SHOOT_2:
                currentState = ImageFlowState.preview_1;
                break;
            case preview_2_non_confirmed:
                currentState = ImageFlowState.SHOOT_2;
                break;
            case preview_2_confirmed:
                break;
            default:
                break;

        }

        switchFragments();
        adjustButtons();
        adjustMasks();
        enableButtons();

        return false;
    }

    /**
     * Moves from SHOOT_1 to preview_1, or from any other state to preview_2_non_confirmed, and
     * rebuilds the views. It also enables the buttons that takePicture disabled.
     * GlobalApplication.previousTime acts as a running stopwatch for the timing logs.
     */
    public void reportPictureTaken() {

        MyLog.e("CameraPreview", "testing time. reportPictureTaken: " + (System.currentTimeMillis() - GlobalApplication.previousTime));
        GlobalApplication.previousTime = System.currentTimeMillis();

        if (currentState == ImageFlowState.SHOOT_1) {
            currentState = ImageFlowState.preview_1;

            switchFragments();
        } else {
            currentState = ImageFlowState.preview_2_non_confirmed;

            switchFragments();
        }

        MyLog.e("CameraPreview", "testing time. Fragment Switched: " + (System.currentTimeMillis() - GlobalApplication.previousTime));
        GlobalApplication.previousTime = System.currentTimeMillis();

        adjustButtons();
        adjustMasks();
        enableButtons();

        MyLog.e("CameraPreview", "testing time. " + "DONE" + ": " + (System.currentTimeMillis() - GlobalApplication.previousTime));
        MyLog.e("CameraPreview", "testing time. Total: " + (System.currentTimeMillis() - GlobalApplication.startTime));
        GlobalApplication.previousTime = System.currentTimeMillis();
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAllertDialog);
        builder.setTitle(this.getResources().getString(R.string.dialog_title));
        builder.setMessage(this.getResources().getString(R.string.dialog_messages));
        // The negative button, which carries the yes label, performs the reset. It collapses the
        // share panel and returns to SHOOT_1, which clears all four images and starts the front
        // camera.
        builder.setNegativeButton(this.getResources().getString(R.string.dialog_btn_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                isShareShowing = false;
                collapse(shareScroll);

                disableButtons();
                currentState = ImageFlowState.SHOOT_1;

                switchFragments();
                adjustButtons();
                adjustMasks();
                enableButtons();
            }
        });
        // The positive button, which carries the no label, only dismisses the dialog.
        builder.setPositiveButton(this.getResources().getString(R.string.dialog_btn_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.show();

        // The message view is looked up after show(), because the dialog content exists only from
        // then on.
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * disableButtons and enableButtons bracket each transition, so taps cannot reach the controls
     * while the views are rebuilt.
     */
    private void disableButtons() {
        btnBack.setEnabled(false);
        btnMiddle.setEnabled(false);
        btnNext.setEnabled(false);
    }

    private void enableButtons() {
        btnBack.setEnabled(true);
        btnMiddle.setEnabled(true);
        btnNext.setEnabled(true);
    }

    /**
     * Shows or hides the colored overlays on the mask frames for each state. preview_2_confirmed
     * changes nothing, so the overlays stay as preview_2_non_confirmed left them, all hidden.
     */
    private void adjustMasks() {
        switch (currentState) {
            case SHOOT_1:
                colorTop.setBackgroundColor(getResources().getColor(R.color.grey));
                colorBottom.setBackgroundColor(getResources().getColor(R.color.grey));
                colorRight.setBackgroundColor(getResources().getColor(R.color.black));

                colorLeft.setVisibility(TextView.GONE);
                colorRight.setVisibility(TextView.VISIBLE);
                colorTop.setVisibility(TextView.VISIBLE);
                colorBottom.setVisibility(TextView.VISIBLE);
                break;
            case preview_1:
                colorTop.setBackgroundColor(getResources().getColor(R.color.grey));
                colorBottom.setBackgroundColor(getResources().getColor(R.color.grey));

                colorLeft.setVisibility(TextView.GONE);
                colorRight.setVisibility(TextView.GONE);
                colorTop.setVisibility(TextView.VISIBLE);
                colorBottom.setVisibility(TextView.VISIBLE);
                break;
            case SHOOT_2:
                colorBottom.setBackgroundColor(getResources().getColor(R.color.black));

                colorLeft.setVisibility(TextView.GONE);
                colorRight.setVisibility(TextView.GONE);
                colorTop.setVisibility(TextView.GONE);
                colorBottom.setVisibility(TextView.VISIBLE);
                break;
            case preview_2_non_confirmed:
                colorLeft.setVisibility(TextView.GONE);
                colorRight.setVisibility(TextView.GONE);
                colorTop.setVisibility(TextView.GONE);
                colorBottom.setVisibility(TextView.GONE);
                break;
            case preview_2_confirmed:
                break;
            default:
                break;
        }
    }

    /**
     * Sets the visibility, icons and listeners of the three buttons for each state, replacing the
     * listeners on every call. preview_2_confirmed keeps the back and next visibility from the
     * previous state and repurposes all three buttons: back resets, middle toggles move mode, next
     * toggles sharing.
     */
    private void adjustButtons() {
        switch (currentState) {
            case SHOOT_1:
                btnBack.setVisibility(View.GONE);
                btnNext.setVisibility(View.GONE);
                btnMoveImage.setVisibility(View.GONE);

                btnBack.setOnClickListener(new Back());
                // Each shoot state re-centers the window, so every capture starts from the
                // centered view.
                myScroll.scrollTo(leftScroll, topScroll);

                btnMiddle.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_camera));
                btnMiddle.setVisibility(View.VISIBLE);
                buttonLayout.setBackgroundColor(getResources().getColor(R.color.grey));

                btnMiddle.setOnClickListener(new TakePicture());
                bottomBlackBackground.setVisibility(View.GONE);
                break;
            case preview_1:
                btnNext.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_check));

                btnBack.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
                btnMiddle.setVisibility(View.GONE);

                btnBack.setOnClickListener(new Back());
                buttonLayout.setBackgroundColor(getResources().getColor(R.color.grey));

                btnNext.setOnClickListener(new GoToBackCamera());
                bottomBlackBackground.setVisibility(View.GONE);
                break;
            case SHOOT_2:
                btnBack.setVisibility(View.GONE);
                btnNext.setVisibility(View.GONE);
                btnMoveImage.setVisibility(View.GONE);

                btnBack.setOnClickListener(new Back());
                myScroll.scrollTo(leftScroll, topScroll);

                btnMiddle.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_camera));
                btnMiddle.setVisibility(View.VISIBLE);
                buttonLayout.setBackgroundColor(getResources().getColor(R.color.black));

                btnMiddle.setOnClickListener(new TakePicture());
                bottomBlackBackground.setVisibility(View.VISIBLE);
                break;
            case preview_2_non_confirmed:
                btnBack.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
                btnMiddle.setVisibility(View.GONE);

                btnBack.setOnClickListener(new Back());
                btnNext.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_check));
                buttonLayout.setBackgroundColor(getResources().getColor(R.color.grey));
                btnMiddle.setOnClickListener(new TakePicture());
                btnNext.setOnClickListener(new ConfirmPreview2());
                bottomBlackBackground.setVisibility(View.GONE);
                break;
            case preview_2_confirmed:
                btnMiddle.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_edit));
                btnNext.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_share_android));

                btnMiddle.setVisibility(View.VISIBLE);

                btnBack.setOnClickListener(new ResetAll());
                btnMiddle.setOnClickListener(new ToggleMove());
                btnNext.setOnClickListener(new ToggleShare());
                bottomBlackBackground.setVisibility(View.GONE);
                break;
            default:
                break;

        }
    }

    /********************************/
    /* * * * * * EXPANDING * * * * */
    /******************************/

    public static void expand(final View v) {

        // The view is measured at its parent's width with an unspecified height, which gives the
        // full content height to grow to.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // The height starts at 0 and only then is the view made visible, so it does not flash at
        // full size.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The height grows linearly with the animation time. On the last frame it is set
                // to WRAP_CONTENT, so later content changes resize the view naturally.
                v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // The duration is one millisecond per density-independent pixel. For example, 600 px at
        // density 2 gives 300 ms.
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Shrinks the view from its current measured height to 0 and leaves the layout height at 0.
     * Visibility is not changed. A view that is already 0 high gets a zero-length animation.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.getLayoutParams().height = 0;
                    v.requestLayout();
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /********************************/
    /* * * * * LISTENERS * * * * * */
    /******************************/

    private class Back implements View.OnClickListener {
        /**
         * Steps back one state with vibration. The returned value is ignored here, so the activity
         * does not close from this button.
         */
        @Override
        public void onClick(View v) {
            goBack(true);
        }
    }

    private class TakePicture implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            takePicture();
        }
    }

    /**
     * The buttons stay disabled until reportPictureTaken enables them again. If no preview exists
     * yet, nothing re-enables them here.
     */
    private void takePicture() {
        disableButtons();
        GlobalApplication.getGlobalApplication().vibrate();

        if (camPreview != null) {
            camPreview.takeNonFocusedPicture();
        }
    }

    private class GoToBackCamera implements View.OnClickListener {
        /**
         * Moves from preview_1 to SHOOT_2, which opens the back camera while keeping the
         * front-camera images.
         */
        @Override
        public void onClick(View v) {
            disableButtons();
            GlobalApplication.getGlobalApplication().vibrate();
            currentState = ImageFlowState.SHOOT_2;

            switchFragments();
            adjustButtons();
            adjustMasks();
            enableButtons();
        }
    }

    private class ConfirmPreview2 implements View.OnClickListener {
        /**
         * Only the buttons change on confirm. The images and overlays from preview_2_non_confirmed
         * stay as they are.
         */
        @Override
        public void onClick(View v) {
            disableButtons();
            GlobalApplication.getGlobalApplication().vibrate();
            currentState = ImageFlowState.preview_2_confirmed;
            adjustButtons();
            enableButtons();
        }
    }

    private class ResetAll implements View.OnClickListener {
        /**
         * Resetting asks for confirmation first. The reset itself runs in the dialog's yes
         * handler.
         */
        @Override
        public void onClick(View v) {
            showDialog();
        }
    }

    private class ToggleMove implements View.OnClickListener {
        /**
         * The clicked view is btnMiddle, whose icon switches between check and edit. isShown is
         * also false when an ancestor is hidden, so the ring is made visible in that case too.
         */
        @Override
        public void onClick(View v) {
            GlobalApplication.getGlobalApplication().vibrate();

            if (!btnMoveImage.isShown()) {
                ((ImageView) v).setImageDrawable(ContextCompat.getDrawable(ImageFlow.this, R.drawable.icon_circle_check));
                btnMoveImage.setVisibility(View.VISIBLE);
            } else {
                ((ImageView) v).setImageDrawable(ContextCompat.getDrawable(ImageFlow.this, R.drawable.icon_edit));
                btnMoveImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    private class ToggleShare implements View.OnClickListener {
        /**
         * Expands or collapses the share panel. In either case it ends move mode by restoring the
         * edit icon and hiding the move ring.
         */
        @Override
        public void onClick(View v) {
            GlobalApplication.getGlobalApplication().vibrate();

            if (isShareShowing) {
                isShareShowing = false;

                collapse(shareScroll);
            } else {
                isShareShowing = true;

                expand(shareScroll);
            }

            btnMiddle.setImageDrawable(ContextCompat.getDrawable(ImageFlow.this, R.drawable.icon_edit));

            btnMoveImage.setVisibility(View.VISIBLE);
            btnMoveImage.setVisibility(View.INVISIBLE);
        }
    }

    private class SaveToGallery implements View.OnClickListener {
        /**
         * Renders squareLayout, the visible square, to a bitmap and saves it. The toast appears
         * only when a path comes back.
         */
        @Override
        public void onClick(View v) {
            GlobalApplication.getGlobalApplication().vibrate();
            Bitmap bitmap = GlobalApplication.getGlobalApplication().getBitmapFromView(squareLayout);

            String path = GlobalApplication.getGlobalApplication().saveToGallery(bitmap);

            if (path != null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved_to_gallery), Toast.LENGTH_LONG).show();
            }

            isShareShowing = false;
            collapse(shareScroll);
        }
    }

    private class ShareItem implements View.OnClickListener {
        /**
         * Saves the square to the gallery, then creates a separate MediaStore entry, writes the
         * same bitmap into it as a quality-100 JPEG, and sends it to the package named in the
         * row's tag. The entry's file path goes into pictureURLForShare, so onResume deletes that
         * file after the user returns.
         */
        @Override
        public void onClick(View v) {
            GlobalApplication.getGlobalApplication().vibrate();

            isShareShowing = false;
            collapse(shareScroll);

            Bitmap bitmap = GlobalApplication.getGlobalApplication().getBitmapFromView(squareLayout);

            GlobalApplication.getGlobalApplication().saveToGallery(bitmap);

            String root = Environment.getExternalStorageDirectory().toString();

            File myNewFolder = new File(root + "/DCIM/Reflexions");
            myNewFolder.mkdirs();

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "title");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // The DATA column gives the file-system path of the newly inserted entry.
            Cursor shared = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            shared.moveToFirst();
            GlobalApplication.getGlobalApplication().pictureURLForShare = shared.getString(0);
            shared.close();

            try {
                OutputStream outstream = getContentResolver().openOutputStream(uri);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
                outstream.close();
            } catch (Exception e) {
                System.err.println(e.toString());
                // If the write fails, the method returns before any share intent is started.
                return;
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.setPackage("" + v.getTag());
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri );

            // WeChat gets only the image stream. Every other target also gets the hashtag as text,
            // title and subject.
            if (!("" + v.getTag()).equals("com.tencent.mm")) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, "#Reflexion");
                shareIntent.putExtra(Intent.EXTRA_TITLE, "#Reflexion");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "#Reflexion");
            }

            startActivity(shareIntent);

        }
    }

    private class More implements View.OnClickListener {
        /**
         * Writes the square image into a new MediaStore entry and offers it through the system
         * chooser. Unlike ShareItem, it does not save to the gallery first and does not record the
         * path for deletion in onResume.
         */
        @Override
        public void onClick(View v) {
            GlobalApplication.getGlobalApplication().vibrate();

            isShareShowing = false;
            collapse(shareScroll);

            Bitmap bitmap = GlobalApplication.getGlobalApplication().getBitmapFromView(squareLayout);

            Intent share = new Intent(Intent.ACTION_SEND);

            share.setType("image/jpeg");
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "title");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            try {
                OutputStream outstream = getContentResolver().openOutputStream(uri);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
                outstream.close();
            } catch (Exception e) {
                System.err.println(e.toString());
                return;
            }

            share.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(share, "Share Image"));

        }
    }

    private class CloseShare implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            GlobalApplication.getGlobalApplication().vibrate();

            isShareShowing = false;
            collapse(shareScroll);
        }
    }

    /**
     * Set in initializeActivityElements to the offsets that center the window in the zoom area.
     */
    private int leftScroll = 0, topScroll = 0;

    /**
     * Dragging on the move ring pans the zoom area under the square window. It acts only while
     * leftRight is idle, flinging or already moving the middle, so it does not compete with
     * leftRight's own gestures. DOWN claims MOVING_MIDDLE and records the start point, and UP
     * releases it back to NONE.
     */
    private class MoveImage implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Raw coordinates are relative to the screen, so they do not shift when the view under
            // the finger moves.
            PointF curr = new PointF(event.getRawX(), event.getRawY());

            if (leftRight.state == GlobalApplication.State.NONE || leftRight.state == GlobalApplication.State.FLING || leftRight.state == GlobalApplication.State.MOVING_MIDDLE) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        leftRight.setState(GlobalApplication.State.MOVING_MIDDLE);
                        last.set(curr);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (leftRight.state == GlobalApplication.State.MOVING_MIDDLE) {
                            float fixTranX = curr.x - last.x;
                            float fixTranY = curr.y - last.y;

                            // The delta is negated so the content follows the finger: dragging 30
                            // px to the right scrolls the viewport 30 px to the left. last moves
                            // only by the whole pixels scrolled, so the fractions add up over a
                            // slow drag.
                            myScroll.scrollBy(-(int) fixTranX, -(int) fixTranY);

                            last.set(last.x + (int) fixTranX, last.y + (int) fixTranY);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        leftRight.setState(GlobalApplication.State.NONE);
                        break;
                }
            }

            // Returning true for every event keeps the ring receiving the rest of the gesture.
            return true;
        }
    }

    /********************************/
    /* * * * * ENUMERATIONS * * * * */
    /******************************/
    public enum ImageFlowState {
        /**
         * The values are listed in forward flow order. goBack walks them backwards, except
         * preview_2_confirmed, which goBack leaves unchanged.
         */
        SHOOT_1, preview_1, SHOOT_2, preview_2_non_confirmed, preview_2_confirmed
    }
}
