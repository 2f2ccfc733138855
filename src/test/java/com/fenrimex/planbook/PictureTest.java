/*
 * Drives MPicture and MFile as the web page would, through PluginCall against a started
 * MainActivity, and checks both the answer and the files each action leaves under
 * Plugins.getImagePath(). Test pictures come from jpeg, which writes a blank bitmap of a chosen
 * size, and are measured by size, which reads only the bounds; image maps a relative path into the
 * image directory. Camera and scanner actions go out as intents started for a result. Each test
 * therefore produces what the other screen would and hands the result back before it awaits the
 * answer.
 */
package com.fenrimex.planbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceView;

import com.fenrimex.cmf.cordova.plugins.picture.MScanCodeActivity;
import com.fenrimex.cmf.plugins.Plugins;
import com.fenrimex.picture.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** MPicture's file, camera and code-scanning actions, and MFile. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {

    /**
     * Makes the parent directories first, because image subfolders such as trip or s do not exist
     * yet. The pixels are blank and JPEG quality is 90, so only the width and height matter to the
     * checks; the file is returned so calls can chain.
     */
    static File jpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /**
     * inJustDecodeBounds makes decodeFile fill outWidth and outHeight without allocating pixels;
     * the array is {width, height}.
     */
    static int[] size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return new int[] {options.outWidth, options.outHeight};
    }

    static File image(String relative) {
        return new File(Plugins.getImagePath(), relative);
    }

    @Test
    public void takePictureShowsTheChooserAndCancelAnswersCancel() throws Exception {
        MainActivity activity = PluginCall.start();
        PluginCall call = PluginCall.run(activity, "MPicture", "takePicture", "[]");
        ShadowDialog.getLatestDialog().findViewById(com.fenrimex.picture.R.id.btn_cancel).performClick();
        assertEquals("cancel", call.message());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The three-argument form with the folder a/../.. is answered at once with the message
        // start up error, with no click on the dialog needed.
        assertEquals("start up error", PluginCall.run(activity, "MPicture", "takePicture", "[0,\"a/../..\",\"x\"]").message());
    }

    @Test
    public void cameraPictureIsScaledSavedAndDescribed() throws Exception {
        MainActivity activity = PluginCall.start();
        MediaRows.install();
        // Arguments end with a 200 by 200 box; the checks below show a 400 by 300 shot coming back
        // as 200 by 150, with base64 filled.
        PluginCall call = PluginCall.run(activity, "MPicture", "takeCameraPicture", "[1,\"trip\",\"p1\",1,200,200,60,\"mark\"]");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture intent names the output file, and the test writes the shot there itself,
        // since no real camera runs.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The shot lands in the cache directory, and only the saved copy goes under the image
        // directory.
        assertEquals(new File(Plugins.getCachePath()), shot.getParentFile());
        jpeg(shot, 400, 300);
        // The result carries no data intent, so the plugin has to read the picture from the file
        // it named in EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        JSONObject answer = new JSONArray(call.await().getMessage()).getJSONObject(0);
        File saved = image("trip/p1.jpg");
        assertEquals("trip/p1.jpg", answer.getString("filePath"));
        assertEquals("p1.jpg", answer.getString("fileName"));
        // fileSize is the length of the saved, scaled file, not the length of the 400 by 300 shot.
        assertEquals(saved.length(), answer.getLong("fileSize"));
        assertEquals("image/jpg", answer.getString("type"));
        assertTrue(answer.getString("base64").length() > 0);
        // Fitting 400 by 300 into 200 by 200 uses the smaller ratio, min(200/400, 200/300) = 0.5,
        // which gives 200 by 150.
        assertEquals(200, size(saved)[0]);
        assertEquals(150, size(saved)[1]);

        // a side of 0 is unset: the other side scales the picture
        call = PluginCall.run(activity, "MPicture", "takeCameraPicture", "[0,\"trip\",\"p2\",1,200,0]");
        camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Writes to the first shot's path again without reading this intent's extra, so it relies
        // on each capture naming the same cache file.
        jpeg(shot, 400, 300);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(call.ok());
        // A width of 200 against 400 gives the ratio 0.5 alone, so the height follows as 300 × 0.5
        // = 150.
        assertEquals(200, size(image("trip/p2.jpg"))[0]);
        assertEquals(150, size(image("trip/p2.jpg"))[1]);

        // shot held upright: the camera notes the turn in Exif, and the saved picture is turned
        call = PluginCall.run(activity, "MPicture", "takeCameraPicture", "[0,\"trip\",\"p3\"]");
        camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Exif orientation is written into the JPEG header after the image is written, the way a
        // camera records a turned shot.
        ExifInterface exif = new ExifInterface(jpeg(shot, 400, 300).getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(call.ok());
        // No size arguments means no scaling, so the only change is the quarter turn, which swaps
        // 400 by 300 to 300 by 400.
        assertEquals(300, size(image("trip/p3.jpg"))[0]);
        assertEquals(400, size(image("trip/p3.jpg"))[1]);

        call = PluginCall.run(activity, "MPicture", "takeCameraPicture", "[]");
        camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled capture, even with empty arguments, is answered with a plain message rather
        // than a JSON array.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals("Camera cancelled.", call.message());
    }

    @Test
    public void scanAndDelete() throws Exception {
        MainActivity activity = PluginCall.start();
        jpeg(image("s/a.jpg"), 40, 30);
        jpeg(image("s/b.png"), 40, 30);
        // An empty text file sits beside the two pictures to show which files the scans leave out.
        assertTrue(image("s/c.txt").createNewFile());
        // With a first argument of 0 base64 comes back empty, unlike the camera call above, whose
        // first argument was 1.
        JSONObject one = new JSONArray(PluginCall.run(activity, "MPicture", "scanPicture", "[0,\"s\",\"a.jpg\"]").await().getMessage()).getJSONObject(0);
        assertEquals("s/a.jpg", one.getString("filePath"));
        assertEquals("", one.getString("base64"));
        assertEquals("file is empty", PluginCall.run(activity, "MPicture", "scanPicture", "[0,\"s\"]").message());
        // A file that exists but is not a picture gets the same answer as a missing one.
        assertEquals("file not exists!", PluginCall.run(activity, "MPicture", "scanPicture", "[0,\"s\",\"c.txt\"]").message());
        assertEquals("file not exists!", PluginCall.run(activity, "MPicture", "scanPicture", "[0,\"s\",\"none.jpg\"]").message());

        // Only the jpg and the png are listed; c.txt is skipped.
        assertEquals(2, new JSONArray(PluginCall.run(activity, "MPicture", "scanPictureDir", "[0,\"s\"]").await().getMessage()).length());
        // A missing directory and an empty one both answer an empty JSON array rather than an
        // error.
        assertEquals("[]", PluginCall.run(activity, "MPicture", "scanPictureDir", "[0,\"missing\"]").await().getMessage());
        image("empty").mkdirs();
        assertEquals("[]", PluginCall.run(activity, "MPicture", "scanPictureDir", "[0,\"empty\"]").await().getMessage());

        // deleteFile answers with the relative path of the file it removed.
        assertEquals("s/a.jpg", PluginCall.run(activity, "MPicture", "deleteFile", "[\"s\",\"a.jpg\"]").message());
        assertFalse(image("s/a.jpg").exists());
        assertEquals("file is empty", PluginCall.run(activity, "MPicture", "deleteFile", "[]").message());
    }

    @Test
    public void scanCodeAnswersTheQrCodeInThePreview() throws Exception {
        MainActivity activity = PluginCall.start();
        PluginCall call = PluginCall.run(activity, "MPicture", "scanCode", "[]");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        MScanCodeActivity scanner = PluginCall.screen(MScanCodeActivity.class, started);
        // The test calls surfaceCreated itself with the preview's holder before it reads the
        // private camera field, whose preview size sets the frame dimensions.
        scanner.surfaceCreated(((SurfaceView) scanner.findViewById(R.id.camera_preview)).getHolder());
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The matrix is encoded at exactly the preview size, so each matrix cell maps to one
        // luminance byte.
        BitMatrix code = new QRCodeWriter().encode("planbook 42", BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21: the luminance plane, then the colour plane (left at 0)
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Dark modules become luminance 0 and light ones 255. For a 640 by 480 preview the frame
        // holds 460800 bytes, and only the first 307200 are written.
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        // Delivers the frame to the preview callback the scanner registered on its camera, as the
        // camera would.
        shadowOf(camera).invokePreviewCallback(frame);
        // Passes the scanner's result code and intent back to MainActivity, which turns them into
        // the plugin's answer.
        PluginCall.handBack(activity, started, scanner);
        assertEquals("planbook 42", call.message());

        call = PluginCall.run(activity, "MPicture", "scanCode", "[]");
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        scanner = PluginCall.screen(MScanCodeActivity.class, started);
        scanner.findViewById(R.id.cancel).performClick();
        PluginCall.handBack(activity, started, scanner);
        // Cancelling the scanner answers this fixed failure message rather than an error status.
        assertEquals("扫描失败,请重试", call.message());
    }

    /**
     * Returns the entry names in the order they are stored, so a check on a single-entry zip can
     * compare whole lists.
     */
    static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<String>();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
            names.add(e.getName());
        }
        in.close();
        return names;
    }

    @Test
    public void zipDirAndZipFileHoldThePictures() throws Exception {
        MainActivity activity = PluginCall.start();
        File a = jpeg(image("z/a.jpg"), 10, 10);
        File b = jpeg(image("z/b.png"), 10, 10);
        assertTrue(image("z/c.txt").createNewFile());
        // MFile takes absolute paths, unlike MPicture's folder and name relative to the image
        // directory.
        String dir = image("z").getPath();

        // The zip is written into the image directory as the given name plus .zip, and its entries
        // are bare file names with no folder part.
        assertEquals("all.zip", PluginCall.run(activity, "MFile", "zipDir", "[\"" + dir + "\",\"all\"]").message());
        assertEquals(2, entries(image("all.zip")).size());
        assertTrue(entries(image("all.zip")).containsAll(java.util.Arrays.asList("a.jpg", "b.png")));

        String files = a.getPath() + "," + image("z/c.txt").getPath();
        // The paths are comma-separated; the text file is dropped, and a name that already ends in
        // .zip gets no second extension.
        assertEquals("one.zip", PluginCall.run(activity, "MFile", "zipFile", "[\"" + files + "\",\"one.zip\"]").message());
        assertEquals(java.util.Arrays.asList("a.jpg"), entries(image("one.zip")));

        // two pictures of one name: the second cannot be added, so the zip fails
        String twins = a.getPath() + "," + jpeg(image("y/a.jpg"), 10, 10).getPath();
        // The message is the ZipException text from java.util.zip appended after a fixed prefix.
        assertEquals("Error zip file : duplicate entry: a.jpg", PluginCall.run(activity, "MFile", "zipFile", "[\"" + twins + "\",\"twins\"]").message());

        // A list that holds no picture, with no name given, fails before any zip is named; an
        // empty directory below fails the same way.
        assertEquals("zip file is empty", PluginCall.run(activity, "MFile", "zipFile", "[\"" + image("z/c.txt") + "\"]").message());
        image("none").mkdirs();
        assertEquals("zip file is empty", PluginCall.run(activity, "MFile", "zipDir", "[\"" + image("none") + "\"]").message());
    }
}
