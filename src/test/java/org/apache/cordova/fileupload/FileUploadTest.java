/*
 * Sends FileUpload batches to an in-process com.sun HttpServer on a loopback port and checks both
 * the callback and what the server received. The server records each request's method, URI,
 * Authorization, Date and Content-Type headers and body. It refuses any path containing denied
 * with 403 and accepts every other path with 200. uploadOss sends one multipart form POST per
 * file, and uploadS3 sends raw PUTs carrying per-file tokens. Each test waits until a
 * javascript:FileUpload callback URL is loaded, then compares its success flag and extra object
 * with the recorded requests. setUp writes a small file into the cache directory, and its path
 * serves as a local upload source.
 */
package org.apache.cordova.fileupload;

import static org.apache.cordova.TestHost.exec;
import static org.apache.cordova.TestHost.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ig.live.chat.call.app.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.HostedTest;
import org.apache.cordova.TestHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Uploads to a local HTTP server standing for the storage service. */
public class FileUploadTest extends HostedTest {

    /**
     * The server's handler threads add entries while the test thread reads them, so the list must
     * be thread-safe. Entries keep arrival order, which the assertions rely on when they index by
     * position.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private MainActivity main;
    private String photo;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and host() reads it back so tests never depend
        // on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // ISO-8859-1 maps every byte to exactly one char, so binary multipart bodies survive
            // intact and can be searched as text.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " auth=" + exchange.getRequestHeaders().getFirst("Authorization")
                    + " date=" + exchange.getRequestHeaders().getFirst("Date") + " type=" + exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body);
            // A length of -1 sends no response body; a denied path segment is how tests make one
            // upload fail.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("denied") ? 403 : 200, -1);
            exchange.close();
        });
        server.start();
        // The activity is launched after the server starts, and the source file is written into
        // that activity's cache directory.
        main = TestHost.launchMain();
        File file = new File(main.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("JPEG-FILE".getBytes(StandardCharsets.US_ASCII));
        }
        photo = file.getPath();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void ossPostsEachFileAndCoverAsForms() throws Exception {
        // The first entry is a base64 data URL. The second is the local file plus a base64 cover,
        // and both entries share the same OSS params.
        exec(main, "FileUpload", "uploadOss", "{\"extra\":{\"batch\":\"b1\"},\"list\":["
                + "{\"info\":{\"url\":\"data:image/jpeg;base64,QUJD\",\"isBase64\":1},\"params\":" + ossParams("/oss") + "},"
                + "{\"info\":{\"url\":\"" + photo + "\",\"coverUrl\":\"data:image/jpeg;base64,Q09W\",\"coverIsBase64\":1},\"params\":" + ossParams("/oss") + "}]}");
        // The upload finishes asynchronously, so the assertions wait until the batch callback URL
        // has been loaded.
        TestHost.await(() -> lastUrl(main).startsWith("javascript:FileUpload"));

        assertEquals("javascript:FileUpload.onEventDocument('1', {\"batch\":\"b1\",\"success\":1})", lastUrl(main));
        // Two list entries produce three requests: the data URL entry, the local file, and then
        // the second entry's cover as its own POST.
        assertEquals(3, received.size());
        assertTrue(received.get(0).startsWith("POST /oss"));
        // Each form field carries its own Content-Length before its value. For example, AK-1 is 4
        // bytes and img/a.jpg is 9.
        assertTrue(received.get(0).contains("name=\"OSSAccessKeyId\"\r\nContent-Length: 4\r\n\r\nAK-1"));
        assertTrue(received.get(0).contains("name=\"key\"\r\nContent-Length: 9\r\n\r\nimg/a.jpg"));
        // The data URL upload is named oss.jpeg, and its decoded bytes form the file part.
        assertTrue(received.get(0).contains("filename=\"oss.jpeg\"") && received.get(0).contains("\r\n\r\nABC\r\n"));
        assertTrue(received.get(1).contains("filename=\"photo.jpg\"") && received.get(1).contains("JPEG-FILE"));
        // The cover is posted under cover_path from dir, an 11-byte key, and its body holds the
        // cover bytes.
        assertTrue(received.get(2).contains("name=\"key\"\r\nContent-Length: 11\r\n\r\nimg/a_c.jpg") && received.get(2).contains("COV"));
    }

    @Test
    public void s3PutsFileAndCoverWithTheirTokens() throws Exception {
        exec(main, "FileUpload", "uploadS3", "{\"extra\":{\"batch\":\"b2\"},\"list\":[{\"info\":{\"url\":\"" + photo
                + "\",\"coverUrl\":\"data:image/jpeg;base64,Q09W\",\"coverIsBase64\":1},\"params\":{\"host\":\"" + host()
                + "\",\"upload_type\":\"video/mp4\",\"date\":\"Thu, 17 Dec 2026 08:00:00 GMT\",\"token\":\"AWS k:s1\","
                + "\"cover_token\":\"AWS k:s2\",\"dir\":{\"path\":\"/v/1.mp4\",\"cover_path\":\"/v/1.jpg\",\"cover_upload_type\":\"image/jpeg\"}}}]}");
        TestHost.await(() -> lastUrl(main).startsWith("javascript:FileUpload"));

        assertEquals("javascript:FileUpload.onEventDocument('1', {\"batch\":\"b2\",\"success\":1})", lastUrl(main));
        // The S3 path sends the file bytes unchanged. Authorization comes from token, Date from
        // date and Content-Type from upload_type; the cover uses cover_token and cover_upload_type
        // instead.
        assertEquals("PUT /v/1.mp4 auth=AWS k:s1 date=Thu, 17 Dec 2026 08:00:00 GMT type=video/mp4\nJPEG-FILE", received.get(0));
        assertEquals("PUT /v/1.jpg auth=AWS k:s2 date=Thu, 17 Dec 2026 08:00:00 GMT type=image/jpeg\nCOV", received.get(1));
    }

    @Test
    public void refusedFileFailsEvenWhenItsCoverIsStored() throws Exception {
        // Here the main file goes to a denied path while the cover goes to an accepted one, with
        // neither given as base64.
        exec(main, "FileUpload", "uploadS3", "{\"extra\":{\"batch\":\"b4\"},\"list\":[{\"info\":{\"url\":\"" + photo
                + "\",\"coverUrl\":\"" + photo + "\"},\"params\":{\"host\":\"" + host() + "\",\"upload_type\":\"video/mp4\","
                + "\"dir\":{\"path\":\"/denied/1.mp4\",\"cover_path\":\"/v/1.jpg\",\"cover_upload_type\":\"image/jpeg\"}}}]}");
        TestHost.await(() -> lastUrl(main).startsWith("javascript:FileUpload"));

        // The refused main file alone marks the batch failed with 0, and the extra object then
        // carries no success key.
        assertEquals("javascript:FileUpload.onEventDocument('0', {\"batch\":\"b4\"})", lastUrl(main));
    }

    @Test
    public void refusedUploadReportsFailure() throws Exception {
        exec(main, "FileUpload", "uploadOss", "{\"extra\":{\"batch\":\"b3\"},\"list\":["
                + "{\"info\":{\"url\":\"" + photo + "\"},\"params\":" + ossParams("/denied") + "},"
                + "{\"info\":{\"url\":\"" + photo + "\"},\"params\":" + ossParams("/oss") + "}]}");
        TestHost.await(() -> lastUrl(main).startsWith("javascript:FileUpload"));

        // The first entry is refused, which fails the whole batch.
        assertEquals("javascript:FileUpload.onEventDocument('0', {\"batch\":\"b3\"})", lastUrl(main));
        // Only one request reached the server, so the second entry was never sent after the first
        // failed.
        assertEquals(1, received.size());
    }

    /**
     * The given path is appended to the host, so passing /denied makes the server refuse that
     * upload.
     */
    private String ossParams(String path) {
        return "{\"access_id\":\"AK-1\",\"host\":\"" + host() + path + "\",\"policy\":\"pol\",\"signature\":\"sig\",\"upload_type\":\"image/jpeg\","
                + "\"dir\":{\"path\":\"img/a.jpg\",\"cover_path\":\"img/a_c.jpg\",\"cover_upload_type\":\"image/jpeg\"}}";
    }

    private String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
