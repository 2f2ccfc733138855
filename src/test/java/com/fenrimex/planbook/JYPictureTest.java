/*
 * Drives JYPicture's takePicture end to end. A plugin call starts the custom camera screen; the
 * test then creates its preview surface, presses its buttons and feeds the camera a generated
 * JPEG. It checks the saved file, the JSON sent back and what the screen shows. Each test calls
 * open() before shoot() or any screen assertion, because open() sets the call, the started intent
 * and the camera screen that these use. The OCR test adds a local HTTP server whose answers decide
 * between a text dialog and a failure toast, and @After stops that server when it exists.
 */
package com.fenrimex.planbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.fenrimex.cmf.cordova.plugins.jypicture.JYCameraActivity;
import com.fenrimex.cmf.cordova.plugins.jypicture.JYPicture;
import com.fenrimex.cmf.cordova.plugins.picture.PictureThumbUtil;
import com.fenrimex.cmf.plugins.Plugins;
import com.fenrimex.picture.R;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** JYPicture.takePicture: the custom camera screen, its categories pager and the OCR upload. */
@RunWith(RobolectricTestRunner.class)
public class JYPictureTest {

    /**
     * Set by each test and by open(). call collects every result of the one takePicture call, and
     * camera is the screen built from started.
     */
    private MainActivity main;
    private PluginCall call;
    private Intent started;
    private JYCameraActivity camera;
    /**
     * Created only by the OCR test, hence the null check when stopping.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void shotIsSavedReportedAndCountedUntilMaxPhoto() throws Exception {
        main = PluginCall.start();
        // A file already in the C6 folder counts toward that category's maxPhoto of 2, so one new
        // shot reaches the limit.
        File old = new File(Plugins.getImagePath() + "case/C6/old.jpg");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < 6; i++) list.append("{\"name\":\"N").append(i).append("\",\"code\":\"C").append(i).append("\"},");
        // Seven categories with defaultIndex 6 give a pager of two pages, with the second page
        // shown.
        open("{\"filedir\":\"case\",\"defaultIndex\":6,\"base64\":1,\"thumbnail\":1,\"quality\":80,\"list\":[" + list
                + "{\"name\":\"N6\",\"code\":\"C6\",\"filenamePrefix\":\"id_\",\"maxPhoto\":2}]}");
        ViewPager pager = camera.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        assertTrue(shoot(R.id.takePicture));
        PluginResult result = call.await();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // The result keeps its callback, so the same call can deliver further shots.
        assertTrue(result.getKeepCallback());
        JSONObject shot = new JSONObject(result.getMessage());
        String path = shot.getString("filePath");
        assertTrue(path, path.matches("case/C6/id_\\d+\\.jpg"));
        // substring(8) drops the 8 characters of "case/C6/", leaving the id_ file name.
        assertEquals(path.substring(8), shot.getString("fileName"));
        assertEquals(new File(Plugins.getImagePath() + path).length(), shot.getLong("fileSize"));
        // the shot and its thumbnail were read through streams that are closed again
        assertEquals(0, openCount(new File(Plugins.getImagePath() + path)));
        assertTrue(shot.getLong("fileSize") > 0);
        assertTrue(shot.getString("base64").length() > 0);
        assertTrue(shot.getString("thumbBase64").length() > 0);
        // The local count for index 6 is now 2: the old file plus the new shot.
        assertEquals(2, JYPicture.jyPictureObj.getDetailObj(6).getLocalNum());

        // At the limit, the button no longer asks the camera for a picture; a toast names the
        // category and no second result is sent.
        assertFalse(shoot(R.id.takePicture));
        assertEquals("N6已达到最大拍照张数", ShadowToast.getTextOfLatestToast());
        assertEquals(1, call.results.size());
    }

    @Test
    public void aWidthAloneScalesTheShot_screenLeftWhileTheShotIsProcessed() throws Exception {
        main = PluginCall.start();
        open("{\"filedir\":\"w\",\"targetWidth\":32,\"list\":[{\"name\":\"N0\",\"code\":\"C0\"}]}");
        assertTrue(shoot(R.id.takePicture));
        // the screen is left before the shot is processed; its camera goes with the surface
        SurfaceHolder holder = ((SurfaceView) camera.findViewById(R.id.surfaceView)).getHolder();
        // Destroying the surface while the shot is still being handled does not lose it: the
        // result still arrives afterwards.
        camera.surfaceDestroyed(holder);
        JSONObject shot = new JSONObject(call.await().getMessage());
        // the 64x48 shot scaled to 32x24, then turned upright
        File saved = new File(Plugins.getImagePath() + shot.getString("filePath"));
        assertEquals(24, PictureTest.size(saved)[0]);
        assertEquals(32, PictureTest.size(saved)[1]);
        assertEquals(0, openCount(saved));
        // After processing, the button is enabled again, and a new surface restarts the preview on
        // the screen's camera.
        assertTrue(camera.findViewById(R.id.takePicture).isEnabled());
        camera.surfaceCreated(holder);
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(camera, "camera")).isPreviewing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void previewSizeOfTheScreensRatioIsChosen() throws Exception {
        main = PluginCall.start();
        open("{\"list\":[{\"name\":\"N0\",\"code\":\"C0\"}]}");
        // a 1080x1920 screen and a camera that offers only wide sizes; the sizes are chosen again
        // as when the phone is turned over
        Camera device = ReflectionHelpers.getField(camera, "camera");
        Camera.Parameters parameters = device.getParameters();
        // Only 1920x1080 matches the 16:9 ratio of the 1080x1920 screen, and of the two 16:9
        // picture sizes, 1920x1080 is expected rather than 4000x2250.
        parameters.set("preview-size-values", "1920x1080,1600x1200");
        parameters.set("picture-size-values", "1600x1200,1920x1080,4000x2250");
        device.setParameters(parameters);
        ReflectionHelpers.callInstanceMethod(camera, "setCameraSize");
        // setCameraSize keeps the same Camera object rather than replacing it.
        assertEquals(device, ReflectionHelpers.getField(camera, "camera"));
        assertEquals(1920, device.getParameters().getPreviewSize().width);
        assertEquals(1920, device.getParameters().getPictureSize().width);
    }

    @Test
    public void ocrUploadShowsTheTextAndSendsItOnClose_failedUploadDeletesTheShot() throws Exception {
        List<String> uploads = new CopyOnWriteArrayList<String>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // ISO-8859-1 maps each byte to one char, so binary multipart bodies survive and their
            // part headers can be searched.
            uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            byte[] answer = "{\"name\":\"ZHANG SAN\"}".getBytes(StandardCharsets.UTF_8);
            // Only /ocr answers 200; every other path, such as /down, gets a 500 with the same
            // body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ocr") ? 200 : 500, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        main = PluginCall.start();
        open("{\"filedir\":\"ocr\",\"list\":[{\"name\":\"ID card\",\"code\":\"A\",\"ocrCode\":2,\"ocrUrl\":\"" + base
                + "/ocr\"},{\"name\":\"Licence\",\"code\":\"B\",\"ocrCode\":3,\"ocrUrl\":\"" + base + "/down\"}]}");
        // Categories with an ocrCode hide the plain shot button and show the foreground frame.
        assertEquals(View.GONE, camera.findViewById(R.id.takePicture).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.foreground).getVisibility());

        assertTrue(shoot(R.id.takeOcrPicture));
        PluginCall.until(() -> camera.mDialog != null);
        // The upload is a multipart part named upfile, and its answer is shown in the dialog under
        // the category name.
        assertTrue(uploads.get(0).contains("name=\"upfile\"; filename=\""));
        assertEquals("ID card", ((TextView) camera.mDialog.findViewById(R.id.jy_dialog_ocr_title)).getText().toString());
        assertEquals("{\"name\":\"ZHANG SAN\"}", ((TextView) camera.mDialog.findViewById(R.id.jy_dialog_ocr_content)).getText().toString());
        // No result reaches the page while the dialog is open. Closing it sends the shot with
        // ocrCode and ocrString and keeps the file.
        assertTrue(call.results.isEmpty());
        camera.mDialog.findViewById(R.id.jy_dialog_ocr_close).performClick();
        JSONObject shot = new JSONObject(call.await().getMessage());
        assertEquals(2, shot.getInt("ocrCode"));
        assertEquals("{\"name\":\"ZHANG SAN\"}", shot.getString("ocrString"));
        assertTrue(new File(Plugins.getImagePath() + shot.getString("filePath")).isFile());

        // Tapping the page tagged layout1 switches to the Licence category, whose URL answers 500.
        camera.findViewById(R.id.viewpager).findViewWithTag("layout1").performClick();
        View ocrButton = camera.findViewById(R.id.takeOcrPicture);
        assertTrue(shoot(R.id.takeOcrPicture));
        // The OCR button is enabled again once the failed upload has been handled.
        PluginCall.until(ocrButton::isEnabled);
        assertEquals(2, uploads.size());
        assertEquals("识别失败！", ShadowToast.getTextOfLatestToast());
        // The failure deletes the shot, leaving the B folder empty, and adds no result.
        assertEquals(0, new File(Plugins.getImagePath() + "ocr/B").list().length);
        assertEquals(1, call.results.size());
    }

    @Test
    public void malformedJsonIsADataError_backEndsTheCallWithSuccess() throws Exception {
        main = PluginCall.start();
        // The argument string "{list:[" is not valid JSON, so the call fails with data error and
        // no screen is started.
        PluginCall bad = PluginCall.run(main, "JYPicture", "takePicture", "[\"{list:[\"]");
        assertFalse(bad.ok());
        assertEquals("data error", bad.message());
        assertTrue(shadowOf(main).getNextStartedActivityForResult() == null);

        open("{\"list\":[{\"name\":\"N0\",\"code\":\"C0\"}]}");
        // Done finishes the screen; handing its result back ends the call with success and
        // RESULT_OK.
        camera.findViewById(R.id.done).performClick();
        assertTrue(camera.isFinishing());
        PluginCall.handBack(main, started, camera);
        assertTrue(call.ok());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    }

    /**
     * How many of this process's open files are the file, or were before it was written anew
     * (Linux lists them in /proc/self/fd, a replaced one with " (deleted)").
     */
    static int openCount(File file) throws Exception {
        int count = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // The prefix match also counts a link ending in " (deleted)", and any open file
                // whose path merely begins with this one; links that vanish mid-scan are skipped.
                if (Files.readSymbolicLink(fd.toPath()).toString().startsWith(file.getCanonicalPath())) count++;
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return count;
    }

    /** Calls takePicture as the web page does and starts the screen that it asked for, with its preview surface. */
    private void open(String json) throws Exception {
        // PictureThumbUtil fixes its folders once, when its class loads; each test here has new app folders.
        File image = new File(Plugins.getImagePath());
        ReflectionHelpers.setStaticField(PictureThumbUtil.class, "imageDir", image.getPath() + File.separator);
        // Thumbnails go in a thumbs folder beside the image folder.
        ReflectionHelpers.setStaticField(PictureThumbUtil.class, "thumbsDir", new File(image.getParent(), "thumbs").getPath() + File.separator);
        call = PluginCall.run(main, "JYPicture", "takePicture", "[" + json + "]");
        // The screen is built from the intent the plugin started for a result, and its surface
        // callback is then run by hand before any button is pressed.
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        camera = PluginCall.screen(JYCameraActivity.class, started);
        camera.surfaceCreated(((SurfaceView) camera.findViewById(R.id.surfaceView)).getHolder());
    }

    /** Presses the button; when the screen asked the camera for a picture, plays the camera and answers a JPEG. */
    private boolean shoot(int button) {
        Camera device = ReflectionHelpers.getField(camera, "camera");
        // Clearing the recorded JPEG callback first means that a non-null callback after the click
        // can only come from this press; false tells that the screen did not ask for a picture.
        ReflectionHelpers.setField(device, "mJpegCallback", null);
        camera.findViewById(button).performClick();
        Camera.PictureCallback jpeg = ReflectionHelpers.getField(device, "mJpegCallback");
        if (jpeg == null) return false;
        // A 64x48 solid-colour JPEG at quality 90 is handed to the callback as the camera's
        // picture data.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        jpeg.onPictureTaken(bytes.toByteArray(), device);
        return true;
    }
}
