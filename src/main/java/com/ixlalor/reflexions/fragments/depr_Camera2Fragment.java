/*
 * Shows a live back-camera preview in a TextureView, using the same setup as the front-camera
 * fragment. onCreateView keeps the TextureView, and onResume builds and configures a new
 * CameraPreview from the ImageFlow host's sizes. This class has no onPause, and nothing in it
 * calls stopPreview, so releasing the camera is left to the caller. takePicture needs a preview
 * that has not been stopped.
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
import com.ixlalor.reflexions.helpers.MyLog;
import net.ixlalor.reflexion.presentation.ImageFlow;

import net.ixlalor.reflexion.R;

public class depr_Camera2Fragment extends Fragment {

    private TextureView myTextureView2;
    private CameraPreview camPreview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.depr_fragment_camera_2, container, false);
        myTextureView2 = (TextureView) v.findViewById(R.id.fragment_camera_two_textureview);
        return v;
    }

    public void onResume() {

        MyLog.e("Camera2Fragment", "initializing values");
        // Any earlier CameraPreview is replaced without being stopped here. The casts below
        // require the host activity to be an ImageFlow.
        camPreview = new CameraPreview(getActivity(), myTextureView2);
        camPreview.setScrollViewHeight(((ImageFlow)getActivity()).zoomAreaWidth);
        camPreview.setInitialFrameWidth(((ImageFlow)getActivity()).screenWidth);
        camPreview.setCamera(Camera.CameraInfo.CAMERA_FACING_BACK);

        super.onResume();
    }

    public void stopPreview() {
        if (camPreview != null)
        {
            camPreview.stopCamera();
            // Nulling the field makes repeated stopPreview calls harmless. After that, takePicture
            // has no preview until onResume runs again.
            camPreview = null;
        }
    }


    public void takePicture() {
        camPreview.takeNonFocusedPicture();
    }



}
