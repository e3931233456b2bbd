/*
 * Shows the stored left and right images side by side and lets one touch gesture drag or pinch
 * both at once. The image under the finger moves or scales directly, and the other gets the
 * mirrored movement or scale. Each touch event goes through ImageHolderTouched, which hit-tests
 * the finger against the two triangles, then either feeds the shared ScaleGestureDetector or
 * drives the drag. ScaleListener sets the zoom state and clamps both images' scales when the pinch
 * ends. setMovements writes the resulting scroll positions and zoom back to the global variables.
 */
package com.ixlalor.reflexions.fragments;

import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.reflexions.global.GlobalApplication;
import com.ixlalor.reflexions.helpers.TouchableMovableImageView;

import net.ixlalor.reflexion.R;

public class depr_Preview1Fragment extends Fragment {

    private TouchableMovableImageView leftImage, rightImage;
    /**
     * Tracks which triangle the finger is over; adjustLayoutZIndex updates it on every touch
     * event. While it is NONE, neither drags nor scales change the images.
     */
    private GlobalApplication.TriangleType currentSelectedView = GlobalApplication.TriangleType.LEFT;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Set to ZOOM when a pinch begins and back to NONE only on the final ACTION_UP. Drags are
     * therefore ignored from the start of a pinch until every finger lifts.
     */
    private GlobalApplication.State state = GlobalApplication.State.NONE;
    /**
     * A value of -1 means not measured yet. It is measured once, from the first view touched, and
     * then reused for both views on every later touch.
     */
    private int topOffset = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.depr_fragment_preview_1, container, false);

        // Each time the view is created, the left bitmap is saved to the gallery before it is
        // displayed.
        GlobalApplication.getGlobalApplication().saveToGallery(GlobalApplication.getGlobalApplication().getGlobalVariables().leftImage);

        leftImage = (TouchableMovableImageView) v.findViewById(R.id.fragment_preview1_left_image);
        leftImage.setImageBitmap(GlobalApplication.getGlobalApplication().getGlobalVariables().leftImage);
        rightImage = (TouchableMovableImageView) v.findViewById(R.id.fragment_preview1_right_image);
        rightImage.setImageBitmap(GlobalApplication.getGlobalApplication().getGlobalVariables().rightImage);

        leftImage.setOnTouchListener(new ImageHolderTouched());
        rightImage.setOnTouchListener(new ImageHolderTouched());

        mScaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());

        // Both images are restored to the same stored front zoom, each with its own stored scroll
        // position, so re-entering the screen continues from the state setMovements last saved.
        leftImage.setZoomCustomFromFront(GlobalApplication.getGlobalApplication().getGlobalVariables().getFrontZoom(),
                GlobalApplication.getGlobalApplication().getGlobalVariables().getFrontLeftCoords().x,
                GlobalApplication.getGlobalApplication().getGlobalVariables().getFrontLeftCoords().y,
                GlobalApplication.TriangleType.LEFT);
        rightImage.setZoomCustomFromFront(GlobalApplication.getGlobalApplication().getGlobalVariables().getFrontZoom(),
                GlobalApplication.getGlobalApplication().getGlobalVariables().getFrontRightCoords().x,
                GlobalApplication.getGlobalApplication().getGlobalVariables().getFrontRightCoords().y,
                GlobalApplication.TriangleType.RIGHT);

        return v;
    }

    public void setMovements() {
        // Scroll positions are copied into new PointF objects. The zoom is read only from the left
        // image, since both images are scaled together.
        GlobalApplication.getGlobalApplication().getGlobalVariables().setFrontLeftCoords(new PointF(leftImage.getScrollPosition().x, leftImage.getScrollPosition().y));
        GlobalApplication.getGlobalApplication().getGlobalVariables().setFrontRightCoords(new PointF(rightImage.getScrollPosition().x, rightImage.getScrollPosition().y));
        GlobalApplication.getGlobalApplication().getGlobalVariables().setFrontZoom(leftImage.getCurrentZoom());

    }

    private class ImageHolderTouched implements View.OnTouchListener
    {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (topOffset == -1) {
                topOffset = getRelativeTop(v);
            }

            // Only Y is shifted by topOffset, which moves the raw screen coordinate into the root
            // view's frame used by the triangle hit test.
            PointF curr = new PointF(event.getRawX(), event.getRawY() - topOffset);

            GlobalApplication.TriangleType viewType = ((TouchableMovableImageView)v).getTriangleType();
            // The hit test runs on every event, so the selection follows the finger. isChanged is
            // true when the finger has just entered a different triangle.
            boolean isChanged = adjustLayoutZIndex(curr, viewType);

            // On the last finger lifting, the state resets to NONE before the detector sees the
            // event, so the next gesture can drag again.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setState(GlobalApplication.State.NONE);
                mScaleDetector.onTouchEvent(event);
            } else {
                mScaleDetector.onTouchEvent(event);
                if (state == GlobalApplication.State.NONE ||
                        state == GlobalApplication.State.DRAG ||
                        state == GlobalApplication.State.FLING)
                {

                    // On touch-down, both images record this event as their last position, so the
                    // first move's delta is measured from here.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        leftImage.setLastForOutside(event);
                        rightImage.setLastForOutside(event);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                        if (currentSelectedView == GlobalApplication.TriangleType.LEFT) {
                            // After crossing into another triangle, both images are re-anchored at
                            // this event before moving.
                            if (isChanged) {
                                leftImage.setLastForOutside(event);
                                rightImage.setLastForOutside(event);
                            }
                            // The selected image follows the finger, and the other image gets the
                            // inverted movement so the pair stays mirrored.
                            leftImage.makeMovement(event, GlobalApplication.TriangleType.LEFT);
                            rightImage.invertMovement(event, GlobalApplication.TriangleType.RIGHT);
                        } else if (currentSelectedView == GlobalApplication.TriangleType.RIGHT) {
                            if (isChanged) {
                                leftImage.setLastForOutside(event);
                                rightImage.setLastForOutside(event);
                            }
                            rightImage.makeMovement(event, GlobalApplication.TriangleType.RIGHT);
                            leftImage.invertMovement(event, GlobalApplication.TriangleType.LEFT);
                        }
                    }
                }

            }

            // Returning false leaves the event unconsumed, so each view's own onTouchEvent also
            // receives it.
            return false;
        }
    }

    /**
     * Sums getTop for the view and each ancestor until the parent is the root view. For example, a
     * view 40px into a parent whose top is 100, directly under the root, gives 140.
     */
    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    //RETURNS TRUE WHEN BOUNDARY IS CROSSED BETWEEN TRIANGLES TO ALLOW RE-SETTING OF LAST EVENT
    public boolean adjustLayoutZIndex(PointF curr, GlobalApplication.TriangleType type)
    {
        // The hit test receives a copy, so any change it makes to the point does not reach curr.
        PointF curCloned = new PointF(curr.x, curr.y);

        // LEFT is tested first, so a point inside both triangles counts as LEFT. For example, if
        // LEFT is selected and the finger enters the right triangle, the result is RIGHT and true;
        // the next event in the same triangle returns false.
        if (GlobalApplication.getGlobalApplication().isPointInsideOtherPoints(curCloned, GlobalApplication.TriangleType.LEFT))
        {
            boolean retValue = false;
            if (currentSelectedView != GlobalApplication.TriangleType.LEFT)
                retValue = true;
            currentSelectedView = GlobalApplication.TriangleType.LEFT;
            return retValue;
        }
        else if (GlobalApplication.getGlobalApplication().isPointInsideOtherPoints(curCloned, GlobalApplication.TriangleType.RIGHT))
        {
            boolean retValue = false;
            if (currentSelectedView != GlobalApplication.TriangleType.RIGHT)
                retValue = true;
            currentSelectedView = GlobalApplication.TriangleType.RIGHT;
            return retValue;
        }
        else
        {
            // Outside both triangles the selection becomes NONE. Entering a triangle afterwards
            // returns true, because NONE differs from both LEFT and RIGHT.
            currentSelectedView = GlobalApplication.TriangleType.NONE;
            return false;
        }
    }

    private void setState(GlobalApplication.State state) {
        this.state = state;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Entering ZOOM stops the touch listener from dragging, and both images are anchored
            // at the pinch focus point.
            setState(GlobalApplication.State.ZOOM);
            leftImage.setLastForOutside(detector.getFocusX(), detector.getFocusY());
            rightImage.setLastForOutside(detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The selected image is scaled with scaleOtherOutside and the other with
            // scaleOtherImage, using the same factor and focus. With NONE selected, nothing
            // scales.
            if (currentSelectedView == GlobalApplication.TriangleType.LEFT)
            {
                leftImage.scaleOtherOutside(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), true);
                rightImage.scaleOtherImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), true);
            }
            else if (currentSelectedView == GlobalApplication.TriangleType.RIGHT)
            {
                rightImage.scaleOtherOutside(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), true);
                leftImage.scaleOtherImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), true);
            }

            // Returning true tells the detector the factor was used, so the next factor is
            // measured from this event.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);

            float scale;
            boolean animateToZoomBoundary = false;

            // Each image is checked on its own. If normalizedScale is outside minScale to
            // maxScale, an animated zoom to the nearer limit is posted, centred on the view. For
            // example, with maxScale 3 and scale 3.4, it animates back to 3.
            scale = leftImage.normalizedScale;
            if (leftImage.normalizedScale > leftImage.maxScale) {
                scale = leftImage.maxScale;
                animateToZoomBoundary = true;
            } else if (leftImage.normalizedScale < leftImage.minScale) {
                scale = leftImage.minScale;
                animateToZoomBoundary = true;
            }

            if (animateToZoomBoundary) {
                TouchableMovableImageView.DoubleTapZoom doubleTap = leftImage.new DoubleTapZoom(scale, leftImage.viewWidth / 2, leftImage.viewHeight / 2, true);
                leftImage.compatPostOnAnimation(doubleTap);
            }


            // The flag is reset so the right image's check does not inherit the left image's
            // result.
            animateToZoomBoundary = false;

            scale = rightImage.normalizedScale;
            if (rightImage.normalizedScale > rightImage.maxScale) {
                scale = rightImage.maxScale;
                animateToZoomBoundary = true;
            } else if (rightImage.normalizedScale < rightImage.minScale) {
                scale = rightImage.minScale;
                animateToZoomBoundary = true;
            }

            if (animateToZoomBoundary) {
                TouchableMovableImageView.DoubleTapZoom doubleTap = rightImage.new DoubleTapZoom(scale, rightImage.viewWidth / 2, rightImage.viewHeight / 2, true);
                rightImage.compatPostOnAnimation(doubleTap);
            }
        }
    }

}
