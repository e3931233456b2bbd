/*
 * Runs a two-camera capture flow. The front camera is shot, previewed, then the back camera is
 * shot and previewed, and the result can be confirmed, repositioned and shared. currentState
 * drives everything: each transition sets it and then calls switchFragments (mounts or tears down
 * the camera preview and loads images), adjustButtons (icons, visibility and click handlers) and
 * adjustMasks (coloured overlays), usually between disableButtons and enableButtons. Captured
 * images, zoom values, coordinates and the temporary share-file path live in GlobalApplication and
 * are shared with the preview and touch helpers. The share panel is built once from installed apps
 * that accept image/jpeg and expands or collapses in place.
 */
package com.ixlalor.reflexions.presentation;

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

import com.ixlalor.reflexions.global.GlobalApplication;
import com.ixlalor.reflexions.helpers.CameraPreview;
import com.ixlalor.reflexions.helpers.MaskableFrameLayout;
import com.ixlalor.reflexions.helpers.MyLog;
import com.ixlalor.reflexions.helpers.TouchableLinearLayout;
import com.ixlalor.reflexions.helpers.TouchableMovableImageView;
import com.ixlalor.reflexions.helpers.TwoDScrollView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixlalor.reflexion.R;
import net.ixlalor.reflexion.presentation.ImageFlow.ImageFlowState;

public class ImageFlow extends FragmentActivity {

    /**
     * The flow starts at SHOOT_1, so the first initialization opens the front camera.
     * reportPictureTaken, GoToBackCamera and ConfirmPreview2 move the state forward, goBack moves
     * it back one step, and the reset dialog returns it to SHOOT_1.
     */
    private ImageFlowState currentState = ImageFlowState.SHOOT_1;

    /**
     * Filled from the display size in initializeActivityElements. Until then both are 0.
     */
    public int screenHeight = 0;
    public int screenWidth = 0;
    /**
     * Scroll offsets that centre the screen-sized viewport inside the larger zoom area. Shoot
     * states scroll back to them, and the first layout does too.
     */
    private int leftScroll = 0;
    private int topScroll = 0;

    private ImageView btnBack;
    private ImageView btnMiddle;
    private ImageView btnNext;
    private ImageView btnMoveImage;

    private TouchableLinearLayout leftRight;
    private TouchableMovableImageView leftImage;
    private TouchableMovableImageView rightImage;
    private TouchableMovableImageView topImage;
    private TouchableMovableImageView bottomImage;
    private RelativeLayout buttonLayout;
    /**
     * Side length of the square zoom area, in pixels. It is also passed to each CameraPreview as
     * its scroll-view height and used as the reference width for the back-camera zoom.
     */
    public int zoomAreaWidth;

    private RelativeLayout moveLayout;
    private FrameLayout cameraFragmentLayout;
    private FrameLayout squareLayout;
    private ScrollView shareScroll;
    private LinearLayout shareLayout;
    private CameraPreview camPreview = null;

    /**
     * True while the share panel is expanded. Every path that collapses the panel clears it first,
     * so ToggleShare can use it to choose between expand and collapse.
     */
    private boolean isShareShowing = false;

    private MaskableFrameLayout maskLeft;
    private MaskableFrameLayout maskRight;
    private MaskableFrameLayout maskTop;
    private MaskableFrameLayout maskBottom;

    private TextView colorLeft;
    private TextView colorRight;
    private TextView colorTop;
    private TextView colorBottom;
    private TextView bottomBlackBackground;

    private TwoDScrollView myScroll;

    /**
     * Set to the shared middlePoint object itself, not a copy, so MoveImage's last.set calls
     * update that global point directly.
     */
    private PointF last;

    /**
     * The most recent delayed camera-teardown thread. It stays set after the thread ends, and
     * joining a finished thread returns at once, so entering a shoot state still runs the teardown
     * directly.
     */
    private Thread removeCameraThread = null;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_flow);

        // The thread only posts a message, so view wiring runs in a later main-thread message
        // instead of inside onCreate.
        Thread thread = new Thread(initializeActivity);
        thread.start();
    }

    @Override
    protected void onResume() {

        // ShareItem records the MediaStore file it wrote for sharing. Coming back to the activity
        // deletes it by plain path, then by canonical path, and finally as an app-private file of
        // the same name, trying each only while the file still exists. An empty string means
        // nothing is pending, and the path is cleared afterwards so the deletion is tried only
        // once.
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

    Runnable initializeActivity = new Runnable() {
        @Override
        public void run() {
            initializeActivityHandler.sendEmptyMessage(0);
        }
    };

    /**
     * Created when the activity is constructed on the main thread, so handleMessage runs on the
     * main looper, where touching views is allowed.
     */
    Handler initializeActivityHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            initializeActivityElements();
        }
    };

    /**
     * Binds every view, sizes the layouts from the screen width and zoom factor, wires the touch
     * container to the four images, and sets the triangle masks. It then renders the current state
     * and builds the share panel. Because it runs from a Handler message, these fields are still
     * null during the first pass of onCreate and onResume.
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

        // Display size in pixels. Only the width is used for sizing below, so every area is
        // square.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;
        screenWidth = size.x;

        // The visible square is screenWidth by screenWidth. The params object is edited in place
        // and applies at the next layout pass.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) squareLayout.getLayoutParams();
        params.width = screenWidth;
        params.height = screenWidth;

        // Both sides come from screenWidth times doubleScrollZoom, so the zoom area is square. For
        // example, a width of 1080 and a factor of 2.0 give 2160.
        zoomAreaWidth = (int) (screenWidth * GlobalApplication.getGlobalApplication().getGlobalVariables().doubleScrollZoom);
        int zoomAreaHeight = (int) (screenWidth * GlobalApplication.getGlobalApplication().getGlobalVariables().doubleScrollZoom);
        // The stored points are reset for the new zoom size before middlePoint is read into last.
        GlobalApplication.getGlobalApplication().getGlobalVariables().resetOldPoints(zoomAreaWidth, zoomAreaHeight);

        last = GlobalApplication.getGlobalApplication().getGlobalVariables().middlePoint;

        // Centring offset: with a zoom side of 2160 and a screen width of 1080, both offsets are
        // (2160 - 1080) / 2 = 540.
        leftScroll = (zoomAreaWidth - screenWidth) / 2;
        topScroll = (zoomAreaHeight - screenWidth) / 2;

        // The scroll view is the screen-sized window, while the move layout and the camera holder
        // span the full zoom area inside it.
        ViewGroup.LayoutParams myScrollParams = myScroll.getLayoutParams();
        myScrollParams.width = screenWidth;
        myScrollParams.height = screenWidth;

        ViewGroup.LayoutParams moveLayoutParams = moveLayout.getLayoutParams();
        moveLayoutParams.width = zoomAreaWidth;
        moveLayoutParams.height = zoomAreaHeight;

        ViewGroup.LayoutParams cameraFragmentLayoutParams = cameraFragmentLayout.getLayoutParams();
        cameraFragmentLayoutParams.height = zoomAreaHeight;
        cameraFragmentLayoutParams.width = zoomAreaWidth;

        LinearLayout topBot = (LinearLayout) findViewById(R.id.image_flow_topbot_layout);
        leftRight = (TouchableLinearLayout) findViewById(R.id.image_flow_leftright_layout);

        // The touch container gets the scroll view and all four images so its own gestures can
        // move and zoom them. MoveImage also reads and sets its state.
        leftRight.setMyScroll(myScroll);
        leftRight.setLeftImage(leftImage);
        leftRight.setRightImage(rightImage);
        leftRight.setTopImage(topImage);
        leftRight.setBottomImage(bottomImage);

        ViewGroup.LayoutParams topBotLayoutParams = topBot.getLayoutParams();
        topBotLayoutParams.height = zoomAreaHeight;
        topBotLayoutParams.width = zoomAreaWidth;

        ViewGroup.LayoutParams leftRightLayoutParams = leftRight.getLayoutParams();
        leftRightLayoutParams.height = zoomAreaHeight;
        leftRightLayoutParams.width = zoomAreaWidth;

        // One triangular mask per side, each sized to the full zoom area, so that together the
        // four masked frames cover the square.
        Drawable topTriangle = GlobalApplication.getGlobalApplication().getTriangle(zoomAreaWidth, zoomAreaHeight, GlobalApplication.TriangleType.TOP);
        Drawable bottomTriangle = GlobalApplication.getGlobalApplication().getTriangle(zoomAreaWidth, zoomAreaHeight, GlobalApplication.TriangleType.BOTTOM);
        Drawable leftTriangle = GlobalApplication.getGlobalApplication().getTriangle(zoomAreaWidth, zoomAreaHeight, GlobalApplication.TriangleType.LEFT);
        Drawable rightTriangle = GlobalApplication.getGlobalApplication().getTriangle(zoomAreaWidth, zoomAreaHeight, GlobalApplication.TriangleType.RIGHT);

        maskTop.setMask(topTriangle);
        maskBottom.setMask(bottomTriangle);
        maskLeft.setMask(leftTriangle);
        maskRight.setMask(rightTriangle);

        RelativeLayout close = (RelativeLayout) findViewById(R.id.activity_image_flow_sharelayout_close);
        close.setOnClickListener(new CloseShare());

        // Waits until the scroll view has been laid out before centring it. The listener removes
        // itself, so later layouts don't undo a scroll the user made.
        ViewTreeObserver vto = myScroll.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                myScroll.scrollTo(leftScroll, topScroll);
                myScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // Renders the initial state (SHOOT_1 unless changed earlier) and then builds the share
        // rows, which need the inflater and shareLayout bound above.
        switchFragments();
        adjustButtons();
        adjustMasks();
        generateShareView();
    }



    @SuppressLint("InflateParams")
    private void generateShareView() {
        // Lists the activities that can receive a single JPEG through ACTION_SEND, in the order
        // the package manager returns them.
        Intent shareIntent = new Intent(Intent.ACTION_SEND, null);
        shareIntent.setType("image/jpeg");

        List<ResolveInfo> pkgAppsList = getApplicationContext().getPackageManager().queryIntentActivities(shareIntent, PackageManager.GET_RESOLVED_FILTER);

        // Maps package name to app label. Only names in allowedPackages are kept, and the
        // containsKey check keeps only the first activity seen for a package that offers several
        // share targets.
        Map<String, String> packages = new HashMap<>();
        ArrayList<String> allowedPackages = new ArrayList<>();

        allowedPackages.add("com.instagram.android");
        allowedPackages.add("com.sina.weibo");
        allowedPackages.add("com.tencent.mm");
        allowedPackages.add("com.facebook.katana");
        allowedPackages.add("com.twitter.android");

        for (ResolveInfo infos : pkgAppsList) {

            // Logs every candidate at error level, including packages that are then filtered out.
            MyLog.e("ImageFlow", "sharing options. package: " + infos.activityInfo.applicationInfo.packageName + ", name: " + infos.activityInfo.applicationInfo.loadLabel(getPackageManager()).toString());

            if (!packages.containsKey(infos.activityInfo.applicationInfo.packageName) && allowedPackages.contains(infos.activityInfo.applicationInfo.packageName)) {
                String name = infos.activityInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                packages.put(infos.activityInfo.applicationInfo.packageName, name);
            }
        }

        // Each pass takes the highest-priority package still in the map, following the fixed
        // else-if order rather than the query order, and removes it. With two allowed apps
        // installed, passes 0 and 1 add rows and passes 2 to 5 leave currentPackage empty and add
        // nothing.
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

            // An empty package means no branch matched on this pass.
            if (!currentPackage.equals("")) {

                View itemView = getLayoutInflater().inflate(R.layout.row_layout_share_item, null);
                TextView nameTxt = (TextView) itemView.findViewById(R.id.row_layout_share_item_name);
                ImageView imageImg = (ImageView) itemView.findViewById(R.id.row_layout_share_item_image);
                TextView divider = (TextView) itemView.findViewById(R.id.row_layout_share_item_divider);

                // Only the first row added gets a black divider. Later rows keep the divider
                // colour from the row layout.
                if (i == 0)
                    divider.setBackgroundColor(getResources().getColor(R.color.black));

                nameTxt.setText(currentName);
                imageImg.setImageDrawable(appIcon);

                //Adding the listener
                itemView.setOnClickListener(new ShareItem());
                // ShareItem reads this tag as the target package for its intent.
                itemView.setTag(currentPackage);

                shareLayout.addView(itemView);
            }
        }
        /*ADDING SAVE TO GALLERY AND MORE*/

        Drawable appIcon = ContextCompat.getDrawable(this, R.drawable.icon_save_to_gallery);
        // Two fixed rows always follow the app rows: "Photos" saves the current square to the
        // gallery, and "More" opens the system chooser. Neither row carries a tag.
        View itemView = getLayoutInflater().inflate(R.layout.row_layout_share_item, null);
        TextView nameTxt = (TextView) itemView.findViewById(R.id.row_layout_share_item_name);
        ImageView imageImg = (ImageView) itemView.findViewById(R.id.row_layout_share_item_image);

        nameTxt.setText("Photos");
        imageImg.setImageDrawable(appIcon);

        //Adding the listener
        itemView.setOnClickListener(new SaveToGallery());

        //NO TAG FOR LAST TWO ITEMS

        shareLayout.addView(itemView);

        itemView = getLayoutInflater().inflate(R.layout.row_layout_share_item, null);
        nameTxt = (TextView) itemView.findViewById(R.id.row_layout_share_item_name);
        imageImg = (ImageView) itemView.findViewById(R.id.row_layout_share_item_image);

        appIcon = ContextCompat.getDrawable(this, R.drawable.icon_more);
        nameTxt.setText("More");
        imageImg.setImageDrawable(appIcon);

        //Adding the listener
        itemView.setOnClickListener(new More());

        shareLayout.addView(itemView);
    }

    public void switchFragments(Fragment fragment, String tag, boolean mainLayout) {

    }

    //MARK: SWITCH FRAGMENTS START
    public void switchFragments() {

        // The touch container switches its gesture handling on the same state value.
        leftRight.setCurrentState(currentState);

        // A removal still pending from a preview would stop the camera that a shoot state opens
        // below, so it is cancelled and run now.
        if (removeCameraThread != null && (currentState == ImageFlowState.SHOOT_1 || currentState == ImageFlowState.SHOOT_2)) {
            removeCameraThread.interrupt();
            try {
                removeCameraThread.join();
            } catch (InterruptedException e) {
                // Restores the main thread's interrupt flag if join was interrupted.
                Thread.currentThread().interrupt();
            }
            // The worker may already have posted its message before the interrupt. Removing it
            // stops that late teardown from stopping the camera about to be created, and the
            // direct call ignores its null Message argument.
            removeCameraHandler.removeMessages(0);
            removeCameraHandler.handleMessage(null);
        }

        switch (currentState) {

            // Starting over clears all four images. A new preview replaces camPreview, and
            // setCamera gets the front camera here and the back camera in SHOOT_2.
            case SHOOT_1:
                leftImage.setImageBitmap(null);
                rightImage.setImageBitmap(null);
                topImage.setImageBitmap(null);
                bottomImage.setImageBitmap(null);

                // The preview surface fills the camera holder, which spans the whole zoom area. It
                // is added to the holder only after the camera has been chosen.
                TextureView myTextureView = new TextureView(ImageFlow.this);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                myTextureView.setLayoutParams(layoutParams);
                camPreview = new CameraPreview(this, myTextureView);
                camPreview.setScrollViewHeight(zoomAreaWidth);
                camPreview.setInitialFrameWidth(screenWidth);
                camPreview.setCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);

                cameraFragmentLayout.addView(myTextureView);
                break;

            // Keeps the front-camera left and right images while the back camera is shot, and
            // clears only the top and bottom images.
            case SHOOT_2:
                topImage.setImageBitmap(null);
                bottomImage.setImageBitmap(null);

                TextureView myTextureView2 = new TextureView(ImageFlow.this);

                RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                myTextureView2.setLayoutParams(layoutParams2);
                camPreview = new CameraPreview(this, myTextureView2);
                camPreview.setScrollViewHeight(zoomAreaWidth);
                camPreview.setInitialFrameWidth(screenWidth);
                camPreview.setCamera(Camera.CameraInfo.CAMERA_FACING_BACK);

                cameraFragmentLayout.addView(myTextureView2);
                break;

            // Loads the front images and applies the stored front zoom and side coordinates only
            // when leftImage is empty. Coming back from SHOOT_2 therefore keeps the left and right
            // images as they were, because SHOOT_2 does not clear them.
            case preview_1:
                if (!hasImage(leftImage)) {
                    leftImage.setImageBitmap(GlobalApplication.getGlobalApplication().getGlobalVariables().leftImage);
                    rightImage.setImageBitmap(GlobalApplication.getGlobalApplication().getGlobalVariables().rightImage);

                    leftImage.setZoomCustomFromFront(GlobalApplication.getGlobalApplication().getGlobalVariables().getFrontZoom(), GlobalApplication.getGlobalApplication().getGlobalVariables().getFrontLeftCoords().x, GlobalApplication.getGlobalApplication().getGlobalVariables().getFrontLeftCoords().y, GlobalApplication.TriangleType.LEFT);
                    rightImage.setZoomCustomFromFront(GlobalApplication.getGlobalApplication().getGlobalVariables().getFrontZoom(), GlobalApplication.getGlobalApplication().getGlobalVariables().getFrontRightCoords().x, GlobalApplication.getGlobalApplication().getGlobalVariables().getFrontRightCoords().y, GlobalApplication.TriangleType.RIGHT);
                }

                // The camera view stays mounted until the delayed removal runs on the main thread.
                removeCameraThread = new Thread(removeCamera);
                removeCameraThread.start();

                break;
            case preview_2_non_confirmed:
                // Back images are loaded only once per capture. goBack to SHOOT_2 clears them, so
                // the next preview loads them afresh.
                if (!hasImage(topImage)) {
                    topImage.setImageBitmap(GlobalApplication.getGlobalApplication().getGlobalVariables().topImage);
                    bottomImage.setImageBitmap(GlobalApplication.getGlobalApplication().getGlobalVariables().bottomImage);

                    // The zoom is the bitmap bounds width over the zoom-area width, but when the
                    // area is wider the ratio is inverted and the stored back zoom is added. For
                    // bounds of 3000 on an area of 2160, zoom is 3000 / 2160, about 1.39. For
                    // bounds of 1000, zoom is 2.16 plus the stored back zoom.
                    Rect currentBounds = topImage.getDrawable().getBounds();
                    float zoom = 1.0f * currentBounds.width() / zoomAreaWidth;
                    if (zoomAreaWidth > currentBounds.width())
                        zoom = 1.0f * zoomAreaWidth / currentBounds.width() + GlobalApplication.getGlobalApplication().getGlobalVariables().getBackZoom();

                    // Stored back first, so the top and bottom images both read the same updated
                    // value.
                    GlobalApplication.getGlobalApplication().getGlobalVariables().setBackZoom(zoom);

                    topImage.setZoomCustomFromFront(GlobalApplication.getGlobalApplication().getGlobalVariables().getBackZoom(), GlobalApplication.getGlobalApplication().getGlobalVariables().getBackTopCoords().x, GlobalApplication.getGlobalApplication().getGlobalVariables().getBackTopCoords().y, GlobalApplication.TriangleType.LEFT);
                    bottomImage.setZoomCustomFromFront(GlobalApplication.getGlobalApplication().getGlobalVariables().getBackZoom(), GlobalApplication.getGlobalApplication().getGlobalVariables().getBackBottomCoords().x, GlobalApplication.getGlobalApplication().getGlobalVariables().getBackBottomCoords().y, GlobalApplication.TriangleType.RIGHT);

                    // Logs the computed zoom, the applied zoom and the bitmap size at error level.
                    MyLog.e("ImageFlow", "blaa. zoom: " + zoom);
                    MyLog.e("ImageFlow", "blaa. topImageZoom: " + topImage.getCurrentZoom());
                    MyLog.e("ImageFlow", "blaa. topImageWidth: " + currentBounds.width() + ", topImageHeight: " + currentBounds.height());
                }


                removeCameraThread = new Thread(removeCamera);
                removeCameraThread.start();

                break;
            // preview_2_confirmed lands here and changes no views, keeping the layout of the
            // unconfirmed preview.
            default:
                break;
        }
    }

    /**
     * Teardown waits at least 50 ms, then is posted to the main thread, because removeAllViews
     * touches the view tree. If the thread is interrupted, it restores the flag and sends nothing;
     * switchFragments then runs the removal itself.
     */
    Runnable removeCamera = new Runnable() {
        @Override
        public void run() {
            try{
                Thread.sleep(50);
                removeCameraHandler.sendEmptyMessage(0);
            } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler removeCameraHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            // camPreview is null until the first shoot state has created one, so the first
            // teardown may only clear the holder.
            if (camPreview != null)
                camPreview.stopCamera();

            // Removes every view in the holder, which drops the old TextureView before a shoot
            // state adds a new one.
            cameraFragmentLayout.removeAllViews();
        }
    };

    /**
     * True when the view has a drawable. A BitmapDrawable counts only if its bitmap is non-null,
     * so a view cleared with setImageBitmap(null) reads as empty whether it keeps no drawable or
     * an empty BitmapDrawable. Any other drawable type counts as an image.
     */
    private boolean hasImage(@NonNull ImageView view) {
        Drawable drawable = view.getDrawable();
        boolean hasImage = (drawable != null);

        if (hasImage && (drawable instanceof BitmapDrawable)) {
            hasImage = ((BitmapDrawable)drawable).getBitmap() != null;
        }

        return hasImage;
    }

    //MARK: TAKE PICTURE
    private void takePicture() {
        // With no preview created, nothing is shot and reportPictureTaken is not reached from
        // here.
        if (camPreview != null)
            camPreview.takeNonFocusedPicture();
    }

    @Override
    public void onBackPressed() {
        // goBack returns true only in SHOOT_1, so the system back leaves the activity from the
        // first step and steps back inside the flow everywhere else.
        if (goBack(false))
            super.onBackPressed();
    }

    //MARK: GO BACK
    private boolean goBack(boolean vibrate) {
        // Buttons are disabled first. In SHOOT_1 the method returns before enableButtons, so they
        // stay disabled while the activity closes.
        disableButtons();
        if (vibrate) {
            GlobalApplication.getGlobalApplication().vibrate();
        }

        // An open share panel is always closed on back, whatever the state.
        if (isShareShowing) {
            isShareShowing = false;
            collapse(shareScroll);
        }

        // preview_2_confirmed hits default and keeps its state, so back there only closes the
        // share panel and re-renders the same state.
        switch(currentState) {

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
            default:
                break;
        }

        switchFragments();
        adjustButtons();
        adjustMasks();
        enableButtons();

        return false;
    }

    //MARK: TAKE PICTURE DONE
    public void reportPictureTaken() {
        // Each timing log prints the milliseconds since the previous checkpoint and then resets
        // previousTime. The last one prints the total since startTime.
        MyLog.e("CameraPreview", "testing time. reportPictureTaken: " + (System.currentTimeMillis() - GlobalApplication.previousTime));
        GlobalApplication.previousTime = System.currentTimeMillis();
        if (currentState == ImageFlowState.SHOOT_1) {

            currentState = ImageFlowState.preview_1;
            switchFragments();

        }
        else {
            currentState = ImageFlowState.preview_2_non_confirmed;
            switchFragments();
        }

        MyLog.e("CameraPreview", "testing time. Fragment Switched: " + (System.currentTimeMillis() - GlobalApplication.previousTime));
        GlobalApplication.previousTime = System.currentTimeMillis();

        adjustButtons();
        adjustMasks();
        enableButtons();

        MyLog.e("CameraPreview", "testing time. DONE: " + (System.currentTimeMillis() - GlobalApplication.previousTime));
        MyLog.e("CameraPreview", "testing time. Total: " + (System.currentTimeMillis() - GlobalApplication.startTime));
        GlobalApplication.previousTime = System.currentTimeMillis();
    }

    //MARK: ALLERT DIALOG
    /***ALLERT DIALOG****/
    private void showDialog() {
        // The negative button carries the "yes" label and performs the reset. The positive button
        // carries "no" and only dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(ImageFlow.this, R.style.MyAllertDialog);
        builder.setTitle(getResources().getString(R.string.dialog_title));
        builder.setMessage(getResources().getString(R.string.dialog_messages));
        builder.setNegativeButton(getResources().getString(R.string.dialog_btn_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Resetting closes the share panel and returns to SHOOT_1, which clears all four
                // images and opens the front camera again.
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
        builder.setPositiveButton(getResources().getString(R.string.dialog_btn_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // show() creates the dialog's views, so the message view can only be found and centred
        // after it.
        AlertDialog alert = builder.show();
        ((TextView) alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
    }
    /**********************************************************************************************/

    //MARK: BUTTONS
    /***GENERAL FUNCTIONS****/
    private void disableButtons() {
        // Disabled views ignore clicks, so taps during a transition or a capture are dropped until
        // enableButtons.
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
     * Sets which coloured side overlays show for each state. colorLeft is hidden in every state
     * handled here. preview_2_confirmed is not handled, so it keeps the all-hidden overlays of the
     * unconfirmed preview.
     */
    private void adjustMasks() {
        switch(currentState) {

            case SHOOT_1:
                colorTop.setBackgroundColor(getResources().getColor(R.color.grey));
                colorBottom.setBackgroundColor(getResources().getColor(R.color.grey));
                colorRight.setBackgroundColor(getResources().getColor(R.color.black));

                colorLeft.setVisibility(View.GONE);
                colorRight.setVisibility(View.VISIBLE);
                colorTop.setVisibility(View.VISIBLE);
                colorBottom.setVisibility(View.VISIBLE);
                break;
            case SHOOT_2:
                // Only the bottom colour is set here. The top colour keeps whatever it was given
                // earlier, but top is hidden in this state anyway.
                colorBottom.setBackgroundColor(getResources().getColor(R.color.black));

                colorLeft.setVisibility(View.GONE);
                colorRight.setVisibility(View.GONE);
                colorTop.setVisibility(View.GONE);
                colorBottom.setVisibility(View.VISIBLE);
                break;
            case preview_1:
                colorTop.setBackgroundColor(getResources().getColor(R.color.grey));
                colorBottom.setBackgroundColor(getResources().getColor(R.color.grey));

                colorLeft.setVisibility(View.GONE);
                colorRight.setVisibility(View.GONE);
                colorTop.setVisibility(View.VISIBLE);
                colorBottom.setVisibility(View.VISIBLE);
                break;
            case preview_2_non_confirmed:

                colorLeft.setVisibility(View.GONE);
                colorRight.setVisibility(View.GONE);
                colorTop.setVisibility(View.GONE);
                colorBottom.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    //MARK: ADJUST BUTTONS
    /***BUTTONS LOGIC****/
    private void adjustButtons() {
        // Each call installs new listener objects for the current state. Both shoot states also
        // recentre the scroll view, undoing any move made in a preview.
        switch (currentState) {

            case SHOOT_1:
                btnBack.setVisibility(View.GONE);
                btnNext.setVisibility(View.GONE);
                btnMoveImage.setVisibility(View.GONE);

                btnBack.setOnClickListener(new Back());

                myScroll.scrollTo(leftScroll, topScroll);

                btnMiddle.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_camera));
                btnMiddle.setVisibility(View.VISIBLE);
                buttonLayout.setBackgroundColor(getResources().getColor(R.color.grey));
                btnMiddle.setOnClickListener(new TakePicture());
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

            // Visibility of back and next is left unchanged, so they stay visible from the
            // unconfirmed preview. Back now opens the reset dialog instead of stepping back.
            case preview_2_confirmed:
                btnMiddle.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_edit));
                btnNext.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_share_android));

                btnMiddle.setVisibility(View.VISIBLE);

                btnBack.setOnClickListener(new ResetAll());

                btnMiddle.setOnClickListener(new ToggleMove());
                btnNext.setOnClickListener(new ToggleShare());
                bottomBlackBackground.setVisibility(View.GONE);
                break;
        }
    }

    /**EXPAND COLLAPSE*/
    public static void expand(final View v) {
        // Measures the view at the parent's exact width with unbounded height to find its natural
        // height, then animates from 0 to that height and ends on WRAP_CONTENT.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1 ? LinearLayout.LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // The duration equals the height in dp, in milliseconds. For example, 600 px at density 3
        // gives 200 ms.
        a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    public static void collapse(final View v) {
        // Animates from the current measured height down to 0. The view stays VISIBLE at zero
        // height rather than becoming GONE, and the duration follows the same dp rule as expand.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    v.getLayoutParams().height = 0;
                    v.requestLayout();
                }else{
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**********************************************************************************************/

    /*******LISTENERS*********/
    private class Back implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Vibrates, then steps back. The returned flag is ignored here, and the button is
            // hidden in SHOOT_1, where goBack would return true.
            goBack(true);
        }
    }

    private class ResetAll implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showDialog();
        }
    }

    private class GoToBackCamera implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // From preview_1 to SHOOT_2. switchFragments clears the back images and opens the back
            // camera.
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
        @Override
        public void onClick(View v) {
            // Only the state and buttons change. No switchFragments or adjustMasks call is made,
            // so the images and overlays stay as they are.
            disableButtons();
            GlobalApplication.getGlobalApplication().vibrate();
            currentState = ImageFlowState.preview_2_confirmed;
            adjustButtons();
            enableButtons();
        }
    }

    private class TakePicture implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Buttons stay disabled until reportPictureTaken enables them after the capture.
            disableButtons();
            GlobalApplication.getGlobalApplication().vibrate();
            takePicture();
        }
    }

    private class ToggleMove implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            GlobalApplication.getGlobalApplication().vibrate();
            // The ring's on-screen visibility serves as the toggle state. isShown is also false
            // when an ancestor is hidden. The middle button's icon is swapped to match.
            if (!btnMoveImage.isShown()) {
                ((ImageView) v).setImageDrawable(ContextCompat.getDrawable(ImageFlow.this, R.drawable.icon_circle_check));
                btnMoveImage.setVisibility(View.VISIBLE);
            }
            else {
                ((ImageView) v).setImageDrawable(ContextCompat.getDrawable(ImageFlow.this, R.drawable.icon_edit));
                btnMoveImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    private class ToggleShare implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            GlobalApplication.getGlobalApplication().vibrate();
            // Flips the panel using isShareShowing rather than the view's height.
            if (isShareShowing) {
                isShareShowing = false;
                collapse(shareScroll);
            }
            else {
                isShareShowing = true;
                expand(shareScroll);
            }


            // Whichever way the panel moved, move mode is switched off. The middle icon returns to
            // edit, and the ring ends INVISIBLE because the second call overrides the first.
            btnMiddle.setImageDrawable(ContextCompat.getDrawable(ImageFlow.this, R.drawable.icon_edit));
            btnMoveImage.setVisibility(View.VISIBLE);
            btnMoveImage.setVisibility(View.INVISIBLE);
        }
    }
    /****************************/

    /*******ON TOUCH LISTENERS******/
    private class MoveImage implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Raw screen coordinates are used, so the deltas don't depend on where the ring itself
            // sits in its parent.
            PointF curr = new PointF(event.getRawX(), event.getRawY());

            // Reacts only while the touch container is idle, flinging, or already in a middle
            // move, so an ongoing image gesture is not taken over.
            if (leftRight.state == GlobalApplication.State.NONE || leftRight.state == GlobalApplication.State.FLING
                    || leftRight.state == GlobalApplication.State.MOVING_MIDDLE) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // ACTION_DOWN claims the container with MOVING_MIDDLE, which blocks other
                        // gestures there until the finger lifts.
                        leftRight.setState(GlobalApplication.State.MOVING_MIDDLE);
                        last.set(curr);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (leftRight.state == GlobalApplication.State.MOVING_MIDDLE) {
                            float deltaX = curr.x - last.x;
                            float deltaY = curr.y - last.y;

                            // The scroll goes opposite to the finger so the content follows it.
                            // Dragging 30 px right scrolls 30 px left. last moves only by the
                            // whole pixels scrolled, so the fractions add up over a slow drag.
                            myScroll.scrollBy(-(int) deltaX, -(int) deltaY);

                            last.set(last.x + (int) deltaX, last.y + (int) deltaY);
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        // Either pointer-up or the final up releases the container back to NONE.
                        leftRight.setState(GlobalApplication.State.NONE);
                        break;
                }
            }

            // Always consumes the event so the ring keeps receiving the rest of the gesture
            // stream.
            return true;
        }
    }

    private class CloseShare implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Closes the share panel without sharing.
            GlobalApplication.getGlobalApplication().vibrate();
            isShareShowing = false;
            collapse(shareScroll);
        }
    }

    private class SaveToGallery implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            GlobalApplication.getGlobalApplication().vibrate();
            // Snapshots the visible square, not the larger zoom area. The toast appears only when
            // a path comes back, and the panel closes in either case.
            Bitmap myBitmap = GlobalApplication.getGlobalApplication().getBitmapFromView(squareLayout);
            String path = GlobalApplication.getGlobalApplication().saveToGallery(myBitmap);

            if (path != null) {
                Toast.makeText(getApplicationContext(),  getResources().getString(R.string.saved_to_gallery), Toast.LENGTH_LONG).show();
            }

            isShareShowing = false;
            collapse(shareScroll);
        }
    }

    /*****************************/

    private class ShareItem implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Closes the panel, saves the snapshot to the gallery, and also writes a second JPEG
            // into a new MediaStore row to share with the package stored in the row's tag.
            GlobalApplication.getGlobalApplication().vibrate();
            isShareShowing = false;
            collapse(shareScroll);

            Bitmap myBitmap = GlobalApplication.getGlobalApplication().getBitmapFromView(squareLayout);
            GlobalApplication.getGlobalApplication().saveToGallery(myBitmap);

            String root = Environment.getExternalStorageDirectory().toString();
            File myDir = new File(root + "/DCIM/Reflexions");

            myDir.mkdirs();

            // The new row's file path is read back and stored so onResume can delete the shared
            // copy once the user returns.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "title");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Uri uri = ImageFlow.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Cursor shared = ImageFlow.this.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            shared.moveToFirst();
            GlobalApplication.getGlobalApplication().pictureURLForShare = shared.getString(0);
            shared.close();

            try {
                OutputStream outstream = ImageFlow.this.getContentResolver().openOutputStream(uri);
                // JPEG at quality 100. A failure is printed, and no share starts.
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
                outstream.close();
            }
            catch (Exception e) {
                System.err.println(e.toString());
                return;
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            // The tag is turned into a String. The intent goes straight to that package with the
            // image URI.
            shareIntent.setPackage(v.getTag() + "");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The hashtag text, title and subject are attached for every tag except the one
            // package excluded by this check.
            if (!(v.getTag() + "").equals("com.tencent.mm")) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, "#Reflexion");
                shareIntent.putExtra(Intent.EXTRA_TITLE, "#Reflexion");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "#Reflexion");
            }

            startActivity(shareIntent);
        }
    }

    private class More implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Writes the snapshot into a new MediaStore row and shares it through the system
            // chooser, so any app can receive it. Its path is not recorded, so onResume does not
            // delete this copy, and nothing is saved to the gallery first.
            GlobalApplication.getGlobalApplication().vibrate();
            isShareShowing = false;
            collapse(shareScroll);
            Bitmap bitmap = GlobalApplication.getGlobalApplication().getBitmapFromView(squareLayout);

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "title");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Uri uri = ImageFlow.this.getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            try {
                OutputStream outstream = ImageFlow.this.getContentResolver().openOutputStream(uri);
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
}
