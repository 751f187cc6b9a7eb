/*
 * A Robolectric test of the camera view. A shadow gives the view's SurfaceView a holder that has a
 * real Surface, and the test registers a front camera as id 0. It then checks that the view opens
 * that camera and reads a preview frame of the expected size. Once the surface is destroyed, the
 * view must turn no frame into a JPEG.
 */
package com.ixnotec.vb.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraViewTest.SurfaceViewWithSurface.class)
public class CameraViewTest {

    /** Robolectric's surface holder has no Surface; this one has one, as a shown view does. */
    @Implements(SurfaceView.class)
    public static class SurfaceViewWithSurface extends ShadowSurfaceView {
        /**
         * The holder is a field of the shadow, so every getHolder call returns the same holder and
         * the same Surface.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(false));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Test
    public void opensTheFrontCameraPreviewAndReadsFrames() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraView view = new CameraView(activity);
        activity.setContentView(view);
        // surfaceCreated is called by hand, with the shadow's holder.
        view.surfaceCreated(view.getHolder());

        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        CameraSource source = view;
        // The buffer is 4 MiB, 4194304 bytes, and readImageData is given its full length.
        byte[] frame = new byte[4 * 1024 * 1024];
        int size = source.readImageData(frame, frame.length);
        // Width times height times 3/2 is the size of a 4:2:0 YUV frame at 12 bits per pixel; 640
        // by 480, for example, gives 460800 bytes.
        assertEquals(view.getImageWidth() * view.getImageHeight() * 3 / 2, size);
        assertTrue(size > 0);
        // without a camera a frame converts to nothing
        view.surfaceDestroyed(view.getHolder());
        assertNull(view.convertToJpeg(frame, 80));
    }
}
