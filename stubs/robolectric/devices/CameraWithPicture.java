/*
 * Stand-in for the phone's camera under Robolectric (a device, not to be had here): Robolectric's
 * ShadowCamera, with a sensor that offers 1280x960 and 640x480 for preview and pictures, or the
 * sizes a run sets; a picture
 * taken hands the JPEG callback the image a run set, and the camera that shows its preview can be
 * found, so that a run can hand it preview frames.
 */
package devices;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraWithPicture extends ShadowCamera {

    private static final String SIZES = "1280x960,640x480";
    private static byte[] picture = new byte[0];
    private static String sizes = SIZES;
    private static Camera previewing;

    @RealObject
    private Camera camera;

    /** The JPEG the lens sees from now on. */
    public static void setPicture(byte[] jpeg) {
        picture = jpeg;
    }

    /** The sizes the sensor offers from now on, as "640x480,320x240"; null for the usual ones. */
    public static void setSizes(String offered) {
        sizes = offered == null ? SIZES : offered;
    }

    /** The camera whose preview is running, or null. */
    public static Camera previewing() {
        return previewing;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        parameters.set("preview-size-values", sizes);
        parameters.set("picture-size-values", sizes);
        return parameters;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        previewing = camera;
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        if (previewing == camera) {
            previewing = null;
        }
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // All three callbacks run before takePicture returns, whereas Android's Camera calls them
        // later; the JPEG one gets a copy of the set image, empty until a run sets one.
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(null, camera);
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(picture.clone(), camera);
        }
    }
}
