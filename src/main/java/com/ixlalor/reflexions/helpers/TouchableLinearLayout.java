/*
 * Watches every touch that passes through this layout without consuming it, works out which of
 * four paired images (left/right, top/bottom) the finger is over, and drives that pair from the
 * gesture. onInterceptTouchEvent hands each event to customOnTouch, which calls adjustLayoutZIndex
 * to pick the selected image and records the pair's last touch positions. On moves, the selected
 * image follows the finger and its partner is given the same event through invertMovement. Pinches
 * go through a ScaleGestureDetector whose listener scales the selected pair, then animates any of
 * the four images back inside its scale limits. The scroll view and all four images must be set
 * through their setters before touches arrive.
 */
package com.ixlalor.reflexions.helpers;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.LinearLayout;

import com.ixlalor.reflexions.global.GlobalApplication;
import com.ixlalor.reflexions.global.GlobalApplication.State;
import com.ixlalor.reflexions.global.GlobalApplication.TriangleType;
import com.ixlalor.reflexions.helpers.TouchableMovableImageView.DoubleTapZoom;
import net.ixlalor.reflexion.presentation.ImageFlow.ImageFlowState;

public class TouchableLinearLayout extends LinearLayout {

    /**
     * Copied from currentSelectedView whenever a touch changes the selection, and read back
     * through getTriangleType.
     */
    private TriangleType currentTriangleType = TriangleType.LEFT;
    /**
     * Image the current touch is over, as chosen by adjustLayoutZIndex; it decides which pair
     * moves and scales, and NONE means no image is driven by moves or pinches.
     */
    private TriangleType currentSelectedView = TriangleType.LEFT;
    private ScaleGestureDetector mScaleDetector;
    private TouchableMovableImageView leftImage;
    private TouchableMovableImageView rightImage;
    private TouchableMovableImageView topImage;
    private TouchableMovableImageView bottomImage;
    private TwoDScrollView myScroll;
    /**
     * Gesture phase shared by customOnTouch and the scale listener: while it is ZOOM, no
     * reselection and no drag movement happen, until the last finger lifts or the gesture is
     * cancelled and it returns to NONE.
     */
    public State state = State.NONE;

    /**
     * Only the two preview_2 states let adjustLayoutZIndex select the top or bottom image.
     */
    private ImageFlowState currentState = ImageFlowState.SHOOT_1;

    /**
     * Every constructor creates the scale detector, because customOnTouch passes it every event.
     */
    public TouchableLinearLayout(Context context) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public TouchableLinearLayout(Context context, int mode) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public TouchableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public TouchableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * Must be set before the first touch, since customOnTouch adds this view's horizontal scroll
     * offset to every touch x.
     */
    public void setMyScroll(TwoDScrollView scroll) {
        this.myScroll = scroll;
    }

    public void setCurrentState(ImageFlowState currentState) {
        this.currentState = currentState;
    }

    public void setLeftImage(TouchableMovableImageView leftImage) {
        this.leftImage = leftImage;
    }

    public void setRightImage(TouchableMovableImageView rightImage) {
        this.rightImage = rightImage;
    }

    public void setTopImage(TouchableMovableImageView topImage) {
        this.topImage = topImage;
    }

    public void setBottomImage(TouchableMovableImageView bottomImage) {
        this.bottomImage = bottomImage;
    }

    /**
     * Observes each event on its way to the children and returns false, so this layout never takes
     * the gesture over and the children still receive every event.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        customOnTouch(event);
        return false;
    }

    public TriangleType getTriangleType() {
        return currentTriangleType;
    }

    public void setTriangleType(TriangleType type) {
        currentTriangleType = type;
    }

    private void customOnTouch(MotionEvent event) {
        // x is in the scrolled content's coordinates, raw screen x plus the scroll offset (raw x
        // 120 with scrollX 300 gives 420), while y stays relative to this view.
        PointF curr = new PointF(event.getRawX() + myScroll.getScrollX(), event.getY());
        TriangleType viewType = getTriangleType();
        // A second finger starts a zoom: the image under the point is reselected, then this event
        // becomes the starting point for the selected pair so the pinch starts from the current
        // finger position.
        if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
            state = State.ZOOM;
            boolean isChanged = adjustLayoutZIndex(curr, viewType);
            if (isChanged) {
                setTriangleType(currentSelectedView);
            }
            if (currentSelectedView == TriangleType.LEFT || currentSelectedView == TriangleType.RIGHT) {
                leftImage.setLastForOutside(event);
                rightImage.setLastForOutside(event);
            } else if (currentSelectedView == TriangleType.TOP || currentSelectedView == TriangleType.BOTTOM) {
                topImage.setLastForOutside(event);
                bottomImage.setLastForOutside(event);
            }

        }
        // Lifting the last finger, or a cancel, ends any gesture. The detector still gets the event
        // so it can finish a scale in progress.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            state = State.NONE;
             mScaleDetector.onTouchEvent(event);

        } else {
            boolean isChanged = false;
            // Reselection happens only after the first event of a gesture and never during ZOOM or
            // MOVING_MIDDLE, so the chosen image stays fixed through those phases.
            if (event.getAction() != MotionEvent.ACTION_DOWN && state != State.ZOOM && state != State.MOVING_MIDDLE) {
                isChanged = adjustLayoutZIndex(curr, viewType);
            }
            if (isChanged) {
                setTriangleType(currentSelectedView);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                state = State.NONE;
                mScaleDetector.onTouchEvent(event);
            } else {
                // Together with the up/cancel branch above, this hands each event to the scale
                // detector exactly once.
                mScaleDetector.onTouchEvent(event);
                // Drag movement is applied only outside a zoom; ACTION_DOWN just records the
                // selected pair's last positions so the first move has a reference point.
                if (state == State.NONE || state == State.DRAG || state == State.FLING) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (currentSelectedView == TriangleType.LEFT || currentSelectedView == TriangleType.RIGHT) {
                            leftImage.setLastForOutside(event);
                            rightImage.setLastForOutside(event);
                        } else if (currentSelectedView == TriangleType.TOP || currentSelectedView == TriangleType.BOTTOM) {
                            topImage.setLastForOutside(event);
                            bottomImage.setLastForOutside(event);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (currentSelectedView == TriangleType.LEFT) {
                            // When the finger has just crossed into this image, both last
                            // positions are reset to this event first, so the first step is
                            // measured from here rather than from where the previous image last
                            // saw the finger.
                            if (isChanged) {
                                leftImage.setLastForOutside(event);
                                rightImage.setLastForOutside(event);
                            }
                            // The selected image moves with the finger and its partner receives
                            // the same event through invertMovement.
                            leftImage.makeMovement(event, TriangleType.LEFT);
                            rightImage.invertMovement(event, TriangleType.RIGHT);
                        } else if (currentSelectedView == TriangleType.RIGHT) {
                            if (isChanged) {
                                leftImage.setLastForOutside(event);
                                rightImage.setLastForOutside(event);
                            }
                            rightImage.makeMovement(event, TriangleType.RIGHT);
                            leftImage.invertMovement(event, TriangleType.LEFT);

                        } else if (currentSelectedView == TriangleType.TOP) {
                            if (isChanged) {
                                topImage.setLastForOutside(event);
                                bottomImage.setLastForOutside(event);
                            }
                            topImage.makeMovement(event, TriangleType.RIGHT);
                            bottomImage.invertMovement(event, TriangleType.LEFT);

                        } else if (currentSelectedView == TriangleType.BOTTOM) {
                            if (isChanged) {
                                topImage.setLastForOutside(event);
                                bottomImage.setLastForOutside(event);
                            }
                            bottomImage.makeMovement(event, TriangleType.RIGHT);
                            topImage.invertMovement(event, TriangleType.LEFT);

                        }
                    }
                }

            }

        }
    }

    /**
     * Picks the selected image from the point and returns true only when it switches to a
     * different image. LEFT is tested first, then RIGHT, and TOP and BOTTOM only in the two
     * preview_2 states. Falling back to NONE returns false: with LEFT selected, a point in no
     * region gives NONE and false, and a later point inside LEFT then gives true.
     */
    public boolean adjustLayoutZIndex(PointF curr, TriangleType type) {

        // The hit tests receive a copy, so the caller's PointF is left as it was.
        PointF curCloned = new PointF(curr.x, curr.y);

        boolean isChanged = false;

        if (GlobalApplication.getGlobalApplication().isPointInsideOtherPoints(curCloned,
                TriangleType.LEFT)) {
            if (currentSelectedView != TriangleType.LEFT) {
                isChanged = true;
            }
            currentSelectedView = TriangleType.LEFT;

        } else if (GlobalApplication.getGlobalApplication().isPointInsideOtherPoints(curCloned,
                TriangleType.RIGHT)) {
            if (currentSelectedView != TriangleType.RIGHT) {
                isChanged = true;
            }
            currentSelectedView = TriangleType.RIGHT;

        } else if (!(currentState == ImageFlowState.preview_2_confirmed
                || currentState == ImageFlowState.preview_2_non_confirmed)) {
            currentSelectedView = TriangleType.NONE;

        } else if (GlobalApplication.getGlobalApplication().isPointInsideOtherPoints(curCloned,
                TriangleType.TOP)) {
            if (currentSelectedView != TriangleType.TOP) {
                isChanged = true;
            }
            currentSelectedView = TriangleType.TOP;

        } else if (GlobalApplication.getGlobalApplication().isPointInsideOtherPoints(curCloned,
                TriangleType.BOTTOM)) {
            if (currentSelectedView != TriangleType.BOTTOM) {
                isChanged = true;
            }
            currentSelectedView = TriangleType.BOTTOM;

        } else {
            currentSelectedView = TriangleType.NONE;
        }
        return isChanged;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Scales the selected pair while two fingers pinch, using the detector's focus point as the
     * pivot.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Entering ZOOM here also stops customOnTouch from reselecting or dragging until the
            // gesture ends.
            state = State.ZOOM;
            if (currentSelectedView == TriangleType.LEFT || currentSelectedView == TriangleType.RIGHT) {
                // Both images of the selected pair are given the focus point as their last
                // position, so scaling starts from it.
                leftImage.setLastForOutside(detector.getFocusX(), detector.getFocusY());
                rightImage.setLastForOutside(detector.getFocusX(), detector.getFocusY());
            } else if (currentSelectedView == TriangleType.TOP || currentSelectedView == TriangleType.BOTTOM) {
                topImage.setLastForOutside(detector.getFocusX(), detector.getFocusY());
                bottomImage.setLastForOutside(detector.getFocusX(), detector.getFocusY());
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The selected image scales through scaleOtherOutside and its partner through
            // scaleOtherImage, with the same factor and focus; when NONE is selected, nothing
            // scales.
            if (currentSelectedView == TriangleType.LEFT) {
                leftImage.scaleOtherOutside(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), true);
                rightImage.scaleOtherImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), true);
            } else if (currentSelectedView == TriangleType.RIGHT) {
                rightImage.scaleOtherOutside(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), true);
                leftImage.scaleOtherImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), true);
            } else if (currentSelectedView == TriangleType.TOP) {
                topImage.scaleOtherOutside(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), true);
                bottomImage.scaleOtherImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), true);
            } else if (currentSelectedView == TriangleType.BOTTOM) {
                bottomImage.scaleOtherOutside(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), true);
                topImage.scaleOtherImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), true);
            }
            return true;
        }

        /**
         * After the pinch, each of the four images is checked against its own limits, whether
         * selected or not. An image that ended above maxScale or below minScale is animated back
         * to that limit around its view centre, so normalizedScale 3.4 with maxScale 3 posts a
         * DoubleTapZoom to 3 at (viewWidth/2, viewHeight/2). This reads all four images, so each
         * must be set.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            boolean addOnAnimation = false;
            float scale = leftImage.normalizedScale;
            if (leftImage.normalizedScale > leftImage.maxScale) {
                addOnAnimation = true;
                scale = leftImage.maxScale;
            } else if (leftImage.normalizedScale < leftImage.minScale) {
                addOnAnimation = true;
                scale = leftImage.minScale;
            }
            if (addOnAnimation) {
                DoubleTapZoom runThread = leftImage.new DoubleTapZoom(scale, leftImage.viewWidth / 2,
                        leftImage.viewHeight / 2, true);
                leftImage.compatPostOnAnimation(runThread);
            }

            // The flag is reset before each image, so one image's overshoot does not trigger an
            // animation on another.
            addOnAnimation = false;
            scale = rightImage.normalizedScale;
            if (rightImage.normalizedScale > rightImage.maxScale) {
                addOnAnimation = true;
                scale = rightImage.maxScale;
            } else if (rightImage.normalizedScale < rightImage.minScale) {
                addOnAnimation = true;
                scale = rightImage.minScale;
            }
            if (addOnAnimation) {
                DoubleTapZoom runThread = rightImage.new DoubleTapZoom(scale, rightImage.viewWidth / 2,
                        rightImage.viewHeight / 2, true);
                rightImage.compatPostOnAnimation(runThread);
            }

            addOnAnimation = false;
            scale = topImage.normalizedScale;
            if (topImage.normalizedScale > topImage.maxScale) {
                addOnAnimation = true;
                scale = topImage.maxScale;
            } else if (topImage.normalizedScale < topImage.minScale) {
                addOnAnimation = true;
                scale = topImage.minScale;
            }
            if (addOnAnimation) {
                DoubleTapZoom runThread = topImage.new DoubleTapZoom(scale, topImage.viewWidth / 2,
                        topImage.viewHeight / 2, true);
                topImage.compatPostOnAnimation(runThread);
            }
            addOnAnimation = false;
            scale = bottomImage.normalizedScale;
            if (bottomImage.normalizedScale > bottomImage.maxScale) {
                addOnAnimation = true;
                scale = bottomImage.maxScale;
            } else if (bottomImage.normalizedScale < bottomImage.minScale) {
                addOnAnimation = true;
                scale = bottomImage.minScale;
            }
            if (addOnAnimation) {
                DoubleTapZoom runThread = bottomImage.new DoubleTapZoom(scale, bottomImage.viewWidth / 2,
                        bottomImage.viewHeight / 2, true);
                bottomImage.compatPostOnAnimation(runThread);
            }
        }
    }

}
