/*
 * Shows a live front-camera preview inside a TextureView. onCreateView inflates the layout and
 * keeps the TextureView. Each onResume builds a fresh CameraPreview, sized from the hosting
 * ImageFlow activity, and onPause releases it through stopPreview. takePicture only works while a
 * preview exists, between onResume and the next stopPreview.
 */
package com.ixlalor.reflexions.fragments;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.reflexions.helpers.CameraPreview;
import net.ixlalor.reflexion.presentation.ImageFlow;

import net.ixlalor.reflexion.R;

public class depr_Camera1Fragment extends Fragment {

    private TextureView myTextureView;
    private CameraPreview camPreview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.depr_fragment_camera_1, container, false);
        myTextureView = (TextureView) v.findViewById(R.id.fragment_camera_one_textureview);

        return v;
    }


    @Override
    public void onPause() {
        // The camera is released before the superclass pause runs, so the camera is not held while
        // the fragment is paused.
        stopPreview();
        super.onPause();
    }

    public void onResume() {

        // A new CameraPreview is built on every resume because stopPreview drops the old one. The
        // host activity must be an ImageFlow, or the casts below fail. Its zoomAreaWidth is passed
        // as the scroll view height.
        camPreview = new CameraPreview(getActivity(), myTextureView);
        camPreview.setScrollViewHeight(((ImageFlow)getActivity()).zoomAreaWidth);
        camPreview.setInitialFrameWidth(((ImageFlow)getActivity()).screenWidth);
        camPreview.setCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);

        super.onResume();
    }

    public void stopPreview() {
        if (camPreview != null)
        {
            camPreview.stopCamera();
            // Clearing the reference makes a second stopPreview call do nothing. takePicture then
            // has no preview to use until the next onResume.
            camPreview = null;
        }
    }


    public void takePicture() {
        camPreview.takeNonFocusedPicture();
    }


}
