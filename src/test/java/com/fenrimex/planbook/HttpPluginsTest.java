/*
 * Runs plugin calls for connection, OCR upload, office files and app update, plus the CmfHttp
 * client, against a real HTTP server bound to the loopback address on a free port. Each test
 * starts the app through PluginCall, calls a plugin action with a JSON argument array, and checks
 * the message, status or side effects such as saved files and started intents. The server is
 * rebuilt before every test. Its handler reads the per-test fields version and updateBody, so a
 * test sets them before calling the update plugin. updates counts the /update answers that were
 * sent.
 */
package com.fenrimex.planbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.fenrimex.cmf.cordova.plugins.update.MUpdate;
import com.fenrimex.cmf.frame.http.CmfHttp;
import com.fenrimex.cmf.frame.http.CmfProgress;
import com.fenrimex.cmf.frame.http.CmfResponse;
import com.fenrimex.cmf.plugins.Plugins;
import com.fenrimex.planbook.utils.APPContants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** MConnection, MOcr, MOffice, MUpdate and CmfHttp against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpPluginsTest {

    private static final byte[] FILE = new byte[20000];
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's pool threads read these while the test thread sets them.
     * version feeds the default /update answer, and updateBody, when not null, replaces that
     * answer whole.
     */
    private volatile String version = "1.0";
    private volatile String updateBody;
    /**
     * Incremented only after an /update response body has been written, so a count above zero
     * means the plugin's request was answered.
     */
    private final AtomicInteger updates = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        Arrays.fill(FILE, (byte) 'x');
        // Port 0 lets the system pick a free port and backlog 0 takes the default; base then reads
        // back the chosen port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool runs each exchange on its own thread, so the two-second /slow sleep does
        // not hold back /echo requests sent meanwhile.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** /echo answers "METHOD query body"; /file bytes; /update the version; /slow after 2 s; else 500. */
    private void answer(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        // The request body is drained for every path, even those that ignore it.
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] out = new byte[0];
        int code = 200;
        if (path.equals("/echo")) {
            // A missing query prints as null, which is why a POST without a query echoes as "POST
            // null ...".
            out = (ex.getRequestMethod() + " " + ex.getRequestURI().getQuery() + " " + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/file")) {
            out = FILE;
        } else if (path.equals("/update")) {
            out = (updateBody != null ? updateBody : "{\"VersionCode\":\"" + version + "\",\"URL\":\"" + base + "/file\",\"Force\":\"0\"}").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/slow")) {
            // If the sleeping thread is interrupted, no response is sent at all.
            try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
        } else {
            code = 500;
        }
        // HttpExchange takes -1 as no body, while 0 would mean a chunked body; /slow and 500
        // answers are therefore empty.
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        if (path.equals("/update")) updates.incrementAndGet();
    }

    private static String refusedUrl() throws Exception {
        // Binds a free loopback port and closes the socket on return, so the URL names a port with
        // no listener and a connect there is normally refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/";
        }
    }

    private static JSONObject json(PluginCall call) throws Exception {
        // Checks that the call succeeded before parsing its message as a JSON object; a failed
        // call stops the test here.
        assertTrue(call.ok());
        return new JSONObject(call.await().getMessage());
    }

    @Test
    public void connectionGetAndPostAnswerTheServer() throws Exception {
        MainActivity a = PluginCall.start();
        // a call still waiting on the server gets its own answer after later calls
        PluginCall slow = PluginCall.run(a, "MConnection", "connection", "[\"" + base + "/slow\",\"GET\",\"\"]");
        // The method is given in lower case and still arrives as GET; the echo shows the query,
        // then an empty body after the trailing space.
        JSONObject get = json(PluginCall.run(a, "MConnection", "connection", "[\"" + base + "/echo?q=1\",\"get\",\"\"]"));
        assertEquals(200, get.getInt("code"));
        assertEquals("OK", get.getString("message"));
        assertEquals("GET q=1 ", get.getString("content"));
        // JSON data for a POST reaches the server as a form body: {"name":"ann"} is echoed as
        // name=ann, with no query.
        JSONObject post = json(PluginCall.run(a, "MConnection", "connection", "[\"" + base + "/echo\",\"POST\",\"{\\\"name\\\":\\\"ann\\\"}\"]"));
        assertEquals("POST null name=ann", post.getString("content"));
        // The /slow call, started first, is read only now and still reports its own 200.
        assertEquals(200, json(slow).getInt("code"));
    }

    @Test
    public void connectionRejectsBadInputAndReportsRefusal() throws Exception {
        MainActivity a = PluginCall.start();
        // Each bad argument is refused with its own message: a non-HTTP scheme, data that is not
        // valid JSON ("[1"), and a method other than GET or POST.
        assertEquals("url is not http or https", PluginCall.run(a, "MConnection", "connection", "[\"ftp://x\",\"GET\",\"\"]").message());
        assertEquals("data is wrong", PluginCall.run(a, "MConnection", "connection", "[\"" + base + "/echo\",\"POST\",\"[1\"]").message());
        assertEquals("mode is not GET or POST", PluginCall.run(a, "MConnection", "connection", "[\"" + base + "/echo\",\"PUT\",\"\"]").message());
        // A refused connection is not a failed call; the call succeeds with code -1 in its JSON.
        assertEquals(-1, json(PluginCall.run(a, "MConnection", "connection", "[\"" + refusedUrl() + "\",\"GET\",\"\"]")).getInt("code"));
        // timeouts in ms: 500 ms waits 1 s, not 500 s, nor CmfHttp's default
        assertEquals(CmfResponse.ERR_TIMEOUT, json(PluginCall.run(a, "MConnection", "connection", "[\"" + base + "/slow\",\"GET\",\"\",0,0,500]")).getInt("code"));
    }

    @Test
    public void ocrUploadsImageFileOrBase64AsUpfile() throws Exception {
        MainActivity a = PluginCall.start();
        // Mode 0 names a file in the image folder; the echo shows the multipart part it was sent
        // as.
        Files.write(new File(Plugins.getImagePath(), "p.jpg").toPath(), FILE);
        String sent = json(PluginCall.run(a, "MOcr", "ocr", "[\"" + base + "/echo\",0,\"p.jpg\"]")).getString("content");
        assertTrue(sent, sent.contains("name=\"upfile\"; filename=\"p.jpg\"") && sent.contains("image/jpeg"));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Mode 1 takes the picture as Base64: a 4x4 JPEG is encoded without line breaks and
        // uploaded under the fixed name ocr.jpg.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String b64 = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
        sent = json(PluginCall.run(a, "MOcr", "ocr", "[\"" + base + "/echo\",1,\"" + b64 + "\"]")).getString("content");
        assertTrue(sent, sent.contains("name=\"upfile\"; filename=\"ocr.jpg\""));
        // A mode-0 name with no file behind it fails with the prompt to take a photo first, and
        // any mode other than 0 or 1 is refused.
        assertEquals("请先拍照", PluginCall.run(a, "MOcr", "ocr", "[\"" + base + "/echo\",0,\"none.jpg\"]").message());
        assertEquals("mode is not 0 or 1", PluginCall.run(a, "MOcr", "ocr", "[\"" + base + "/echo\",2,\"\"]").message());
    }

    @Test
    public void officeStorageExistsDownloadUploadAndOpen() throws Exception {
        MainActivity a = PluginCall.start();
        // Storage state is switched through the shadow: removed storage answers NO, and mounted
        // storage succeeds.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("NO", PluginCall.run(a, "MOffice", "getExternalStorageEnable", "[]").message());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(PluginCall.run(a, "MOffice", "getExternalStorageEnable", "[]").ok());

        assertFalse(PluginCall.run(a, "MOffice", "existsFile", "[\"a.txt\"]").ok());
        // downloadFile answers the absolute path it saved to under the doc folder; the length
        // check shows that all 20000 bytes arrived.
        String saved = PluginCall.run(a, "MOffice", "downloadFile", "[\"a.txt\",\"" + base + "/file\"]").message();
        assertEquals(new File(Plugins.getDocPath(), "a.txt").getAbsolutePath(), saved);
        assertEquals(FILE.length, new File(saved).length());
        assertTrue(PluginCall.run(a, "MOffice", "existsFile", "[\"a.txt\"]").ok());
        // A name that climbs out of the doc folder is refused, and a 500 from the server is
        // reported as a server error.
        assertEquals("INVALID FILE NAME", PluginCall.run(a, "MOffice", "downloadFile", "[\"../b.txt\",\"" + base + "/file\"]").message());
        assertEquals("error : server", PluginCall.run(a, "MOffice", "downloadFile", "[\"b.txt\",\"" + base + "/gone\"]").message());

        // uploadFile against /echo returns the multipart body it sent, so each form field name and
        // value can be searched for in it.
        String sent = PluginCall.run(a, "MOffice", "uploadFile", "[\"" + saved + "\",\"" + base + "/echo\",\"k1\",\"n1\",\"doc\"]").message();
        for (String part : new String[] {"name=\"fileKey\"", "k1", "name=\"fileName\"", "n1", "name=\"fileType\"", "name=\"file\"; filename=\"a.txt\""}) {
            assertTrue(part, sent.contains(part));
        }

        // The call succeeds before the viewer activity is recorded, so the test waits for it to
        // appear.
        assertTrue(PluginCall.run(a, "MOffice", "openFile", "[\"a.txt\"]").ok());
        PluginCall.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("file://" + saved, open.getDataString());
        assertEquals("text/plain", open.getType());
        assertEquals("cn.wps.moffice_eng", open.getPackage());
    }

    @Test
    public void officeUploadFromTheBridgeThreadAnswersItsOwnCallAndKeepsToItsFolders() throws Exception {
        MainActivity a = PluginCall.start();
        File doc = new File(Plugins.getDocPath(), "u.txt");
        Files.write(doc.toPath(), FILE);
        assertTrue(PluginCall.run(a, "MOffice", "existsFile", "[\"u.txt\"]").ok());
        // Cordova calls execute off the UI thread; a later call comes while the upload waits on the server
        PluginCall[] upload = new PluginCall[1];
        // The upload against /slow is made from its own thread, as a bridge call would be, and the
        // test joins that thread before making the next call.
        Thread bridge = new Thread(() -> upload[0] = PluginCall.run(a, "MOffice", "uploadFile", "[\"" + doc + "\",\"" + base + "/slow\",\"k\",\"n\",\"doc\"]"));
        bridge.start();
        bridge.join();
        // A call made after the upload is answered on its own, and the upload's call still reports
        // success.
        assertTrue(PluginCall.run(a, "MOffice", "existsFile", "[\"u.txt\"]").ok());
        assertTrue(upload[0].ok());
        assertEquals("error : server", PluginCall.run(a, "MOffice", "uploadFile", "[\"" + doc + "\",\"" + base + "/gone\",\"k\",\"n\",\"doc\"]").message());
        File cache = new File(Plugins.getCachePath(), "c.txt");
        Files.write(cache.toPath(), FILE);
        // A file in the cache folder is refused with the same message as a bad download name, so
        // uploads are kept to the app's document folders.
        assertEquals("INVALID FILE NAME", PluginCall.run(a, "MOffice", "uploadFile", "[\"" + cache + "\",\"" + base + "/echo\",\"k\",\"n\",\"doc\"]").message());
    }

    @Test
    public void updateOffersNewerVersionDownloadsAndInstalls() throws Exception {
        MainActivity a = PluginCall.start();
        // UPDATE_URL is a static field the update plugin reads; pointing it at /update makes the
        // server's JSON the answer to the version check.
        APPContants.UPDATE_URL = base + "/update";
        // The server now offers 1.0.1, which the test expects to be shown in a dialog as a newer
        // version.
        version = "1.0.1";
        PluginCall call = PluginCall.run(a, "MUpdate", "update", "[]");
        PluginCall.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Pressing the positive button starts the download, and the call then answers the path of
        // the saved APK.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String apk = Environment.getExternalStorageDirectory().getAbsolutePath() + APPContants.DOWNLOADPATH + "PlanBook.apk";
        assertEquals(apk, call.message());
        assertEquals(FILE.length, new File(apk).length());
        // After the download, an install intent for the APK is started with the package-archive
        // MIME type.
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file://" + apk, install.getDataString());
    }

    @Test
    public void updateWithSameVersionShowsNothing() throws Exception {
        MainActivity a = PluginCall.start();
        APPContants.UPDATE_URL = base + "/update";
        PluginCall.run(a, "MUpdate", "update", "[]");
        // Waits until the server has answered once, then gives the plugin half a second and runs
        // the main looper, so that a dialog posted after the answer would have shown up.
        PluginCall.until(() -> updates.get() > 0);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one request was made, and with the default answer of version 1.0 no dialog
        // appeared.
        assertEquals(1, updates.get());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateAnswerWithoutUrlReachesThePageAsError() throws Exception {
        MainActivity a = PluginCall.start();
        APPContants.UPDATE_URL = base + "/update";
        // Without a URL field the answer cannot be read, and the JSON library's "No value for URL"
        // message is passed to the page as the error.
        updateBody = "{\"VersionCode\":\"1.0.1\"}";
        PluginCall call = PluginCall.run(a, "MUpdate", "update", "[]");
        assertFalse(call.ok());
        assertEquals("No value for URL", call.message());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void compareVersionRules() throws Exception {
        MUpdate update = (MUpdate) PluginCall.start().getAppView().getPluginManager().getPlugin("MUpdate");
        assertEquals(0, update.compareVersion("1.0", "1.0.0"));
        assertEquals(1, update.compareVersion("1.0.1", "1.0"));
        assertEquals(-1, update.compareVersion("1.0", "1.0.0.1"));
        assertEquals(1, update.compareVersion("1.10", "1.9"));
    }

    @Test
    public void cmfHttpErrorPathsAndDownloadThroughTempFile() throws Exception {
        PluginCall.start();
        // A refused connection maps to ERR_NETWORK; a read timeout of 1 against the two-second
        // /slow maps to ERR_TIMEOUT.
        assertEquals(CmfResponse.ERR_NETWORK, CmfHttp.create().url(refusedUrl()).get().response().code());
        assertEquals(CmfResponse.ERR_TIMEOUT, CmfHttp.create().url(base + "/slow").readTimeout(1).get().response().code());
        CmfHttp http = CmfHttp.create().url(base + "/gone").get();
        // A 500 maps to ERR_SERVER, and asking the same CmfHttp for its response a second time
        // yields ERR_UNKNOW.
        assertEquals(CmfResponse.ERR_SERVER, http.response().code());
        assertEquals(CmfResponse.ERR_UNKNOW, http.response().code());

        final File target = new File(Plugins.getCachePath(), "d.bin");
        final File temp = new File(target.getPath() + ".temp");
        // seen[0] turns true if the .temp file ever existed during progress. seen[1] stays true
        // only if, in every callback, the target did not yet exist and total was 20000.
        final boolean[] seen = {false, true};
        final int[] last = {0};
        CmfResponse r = CmfHttp.create().url(base + "/file").download(target.getPath()).responseProgress(new CmfProgress() {
            @Override
            public void progress(long current, long total, int persent) {
                seen[0] |= temp.exists();
                seen[1] &= !target.exists() && total == FILE.length;
                last[0] = persent;
            }
        }).get().response();
        assertEquals(200, r.code());
        assertTrue(seen[0] && seen[1]);
        // The final progress is 100 percent, the temp file is gone afterwards, and the response's
        // file holds all the bytes, so the data went through .temp before reaching the target.
        assertEquals(100, last[0]);
        assertFalse(temp.exists());
        assertEquals(FILE.length, r.file().length());
    }
}
