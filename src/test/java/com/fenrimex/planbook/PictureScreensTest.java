/*
 * Checks MPicture's screens. Each test calls the plugin, builds the activity it started from the
 * recorded intent, presses its buttons, and hands the screen's result back to the main activity
 * before reading the call's answer. Pictures are written with the PictureTest helpers, and sizes
 * are compared before and after to show rotations. The album test installs MediaRows so the album
 * screen lists three known files.
 */
package com.fenrimex.planbook;

import static com.fenrimex.planbook.PictureTest.image;
import static com.fenrimex.planbook.PictureTest.jpeg;
import static com.fenrimex.planbook.PictureTest.size;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.SurfaceView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrimex.cmf.cordova.plugins.picture.MOCRCameraActivity;
import com.fenrimex.cmf.cordova.plugins.picture.MPictureActivity;
import com.fenrimex.cmf.cordova.plugins.picture.MPictureAlbumActivity;
import com.fenrimex.cmf.cordova.plugins.picture.MPictureEditActivity;
import com.fenrimex.picture.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** MPicture's screens: viewer, editor, album picker and OCR camera. */
@RunWith(RobolectricTestRunner.class)
public class PictureScreensTest {

    @Test
    public void openPictureShowsTheFile() throws Exception {
        MainActivity activity = PluginCall.start();
        jpeg(image("v/a.jpg"), 40, 30);
        assertTrue(PluginCall.run(activity, "MPicture", "openPicture", "[\"v\",\"a.jpg\"]").ok());
        MPictureActivity viewer = PluginCall.screen(MPictureActivity.class, shadowOf(activity).getNextStartedActivity());
        assertEquals("a.jpg", ((TextView) viewer.findViewById(R.id.titleText)).getText().toString());
        assertNotNull(((ImageView) viewer.findViewById(R.id.img)).getDrawable());
        viewer.findViewById(R.id.back).performClick();
        assertTrue(viewer.isFinishing());
        // A missing file name and a name with no file behind it each fail with their own message.
        assertEquals("file is empty", PluginCall.run(activity, "MPicture", "openPicture", "[\"v\"]").message());
        assertEquals("file not exists!", PluginCall.run(activity, "MPicture", "openPicture", "[\"v\",\"b.jpg\"]").message());
    }

    @Test
    public void editPictureTurnsRightAndSaves() throws Exception {
        MainActivity activity = PluginCall.start();
        File file = jpeg(image("e/p.jpg"), 400, 300);
        PluginCall call = PluginCall.run(activity, "MPicture", "editPicture", "[\"e\",\"p.jpg\"]");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        MPictureEditActivity editor = PluginCall.screen(MPictureEditActivity.class, started);
        // Turning right swaps 400x300 to 300x400 and saves over the same file, and the answered
        // size is that of the rewritten file.
        editor.findViewById(R.id.roateRight).performClick();
        editor.findViewById(R.id.done).performClick();
        PluginCall.handBack(activity, started, editor);
        JSONObject answer = new JSONArray(call.await().getMessage()).getJSONObject(0);
        assertEquals("e/p.jpg", answer.getString("filePath"));
        assertEquals(file.length(), answer.getLong("fileSize"));
        assertEquals(300, size(file)[0]);
        assertEquals(400, size(file)[1]);

        call = PluginCall.run(activity, "MPicture", "editPicture", "[\"e\",\"p.jpg\"]");
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        editor = PluginCall.screen(MPictureEditActivity.class, started);
        // Leaving with back hands back a cancel, which reaches the page as an error message.
        editor.findViewById(R.id.back).performClick();
        PluginCall.handBack(activity, started, editor);
        assertEquals("Edit cancelled.", call.message());
    }

    @Test
    public void albumPicksAtMostMaxdcimPictures() throws Exception {
        MainActivity activity = PluginCall.start();
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        File two = jpeg(new File(dcim, "2.jpg"), 40, 30);
        ExifInterface exif = new ExifInterface(two.getPath());
        // Exif orientation 90 is written into 2.jpg, so the album has to turn it upright when
        // copying.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        MediaRows.install(jpeg(new File(dcim, "1.jpg"), 40, 30).getPath(), two.getPath(), jpeg(new File(dcim, "3.png"), 40, 30).getPath());
        // The fourth argument, 2, is the most pictures that may be picked; the third press only
        // brings up the toast.
        PluginCall call = PluginCall.run(activity, "MPicture", "takeAlbumPicture", "[0,\"alb\",\"\",2]");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        MPictureAlbumActivity album = PluginCall.screen(MPictureAlbumActivity.class, started);
        GridView grid = (GridView) album.findViewById(R.id.id_gridView);
        assertEquals(3, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.id_item_select).performClick();
        }
        assertEquals("最多只能选择2张图片", ShadowToast.getTextOfLatestToast());
        album.findViewById(R.id.done).performClick();
        PluginCall.handBack(activity, started, album);
        JSONArray answer = new JSONArray(call.await().getMessage());
        assertEquals(2, answer.length());
        // the newest row is shown first: 3.png, then 2.jpg
        assertEquals("alb/3.png", answer.getJSONObject(0).getString("filePath"));
        assertEquals("alb/2.jpg", answer.getJSONObject(1).getString("filePath"));
        // 2.jpg was shot turned (Exif orientation 90): it is saved upright
        assertEquals(30, size(image("alb/2.jpg"))[0]);
        assertEquals(40, size(image("alb/2.jpg"))[1]);
    }

    @Test
    public void ocrCameraShotWritesTheFileAndAnswersIt() throws Exception {
        MainActivity activity = PluginCall.start();
        // ocr1 becomes the saved file's name, ocr1.jpg, in the image folder.
        PluginCall call = PluginCall.run(activity, "MPicture", "takeOCRCameraPicture", "[\"ocr1\",70]");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        MOCRCameraActivity camera = PluginCall.screen(MOCRCameraActivity.class, started);
        camera.surfaceCreated(((SurfaceView) camera.findViewById(R.id.camera_preview)).getHolder());
        camera.findViewById(R.id.take).performClick();
        Camera device = ReflectionHelpers.getField(camera, "camera");
        Camera.PictureCallback jpegCallback = ReflectionHelpers.getField(device, "mJpegCallback");
        // A 400x300 JPEG is fed to the camera's recorded callback; the screen then finishes, and
        // the saved file is 300x400.
        File shot = jpeg(new File(camera.getCacheDir(), "shot.jpg"), 400, 300);
        jpegCallback.onPictureTaken(Files.readAllBytes(shot.toPath()), device);
        assertTrue(camera.isFinishing());
        assertEquals(300, size(image("ocr1.jpg"))[0]);
        assertEquals(400, size(image("ocr1.jpg"))[1]);
        PluginCall.handBack(activity, started, camera);
        JSONObject answer = new JSONArray(call.await().getMessage()).getJSONObject(0);
        assertEquals("ocr1.jpg", answer.getString("filePath"));
        assertEquals(image("ocr1.jpg").length(), answer.getLong("fileSize"));
    }
}
