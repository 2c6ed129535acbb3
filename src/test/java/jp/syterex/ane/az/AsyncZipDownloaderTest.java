/*
 * Serves zips from a local HttpServer and checks AsyncZipDownloaderExtension's Download call,
 * which takes a folder ending in a slash and a URL, returns null and reports by events:
 * ZipDLProcessing with the received fraction joined to the code, ZipDLDone when unpacked, or an
 * error-level event whose code is the message. A fresh server on a free port is set up before each
 * test and stopped after it.
 */
package jp.syterex.ane.az;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import air.jp.boi.cryptract.AirHost;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncZipDownloaderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    private String url;
    private final AirHost host = new AirHost();

    @Before
    public void serveZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The "../evil.txt" entry would land beside the target folder if its name were used as
            // a path as is, and the first test checks that it does not.
            for (String name : new String[] {"a.txt", "sub/b.txt", "../evil.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("file " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
        final byte[] body = bytes.toByteArray();
        bytes.reset();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("zeros.bin"));
            // 100000 zero bytes compress to a small archive but unpack to a known size.
            zip.write(new byte[100000]);
        }
        final byte[] zeros = bytes.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every path but /files.zip, including /missing.zip and /chunked.zip, gets the zeros
            // archive.
            byte[] answer = path.equals("/files.zip") ? body : zeros;
            // chunked: the server gives no length
            exchange.sendResponseHeaders(path.equals("/missing.zip") ? 404 : 200, path.equals("/chunked.zip") ? 0 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        host.start(AsyncZipDownloaderExtension.class.getName());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void unpacksTheZipInsideTheFolder() throws Exception {
        File folder = temp.newFolder("data");
        List<String> out = host.step("call\tDownload\t" + folder + "/\t" + url + "/files.zip");
        assertEquals("return\tnull", out.get(0));
        // The completion event uses the code ZipDLDone; no "done" code appears.
        assertFalse(out.contains("event\tdone\tstatus"));
        assertTrue(out.get(out.size() - 2).startsWith("event\tZipDLProcessing"));
        assertEquals("event\tZipDLDone\tstatus", out.get(out.size() - 1));
        assertEquals("file a.txt", new String(Files.readAllBytes(new File(folder, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("file sub/b.txt", new String(Files.readAllBytes(new File(folder, "sub/b.txt").toPath()), StandardCharsets.UTF_8));
        // The root is the parent of "data", where "../evil.txt" would have resolved.
        assertFalse(new File(temp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void reportsTheFractionOfTheDownloadReceived() throws Exception {
        String folder = temp.getRoot() + "/";
        List<String> out = host.step("call\tDownload\t" + folder + "\t" + url + "/zeros.zip");
        assertTrue(out.get(out.size() - 2).startsWith("event\tZipDLProcessing"));
        for (String line : out) {
            if (line.startsWith("event\tZipDLProcessing")) {
                // The fraction follows the code text, so "ZipDLProcessing0.5" would give 0.5; each
                // one must lie in (0, 1].
                float fraction = Float.parseFloat(line.split("\t")[1].substring("ZipDLProcessing".length()));
                assertTrue(line, 0 < fraction && fraction <= 1);
            }
        }
        // Without a length from the server, the chunked download sends no progress events, only
        // ZipDLDone.
        assertEquals(Arrays.asList("return\tnull", "event\tZipDLDone\tstatus"), host.step("call\tDownload\t" + folder + "\t" + url + "/chunked.zip"));
        // The same folder now holds zeros.bin, unpacked at full size.
        assertEquals(100000, new File(folder, "zeros.bin").length());
    }

    @Test
    public void reportsServerAndUrlFaults() throws Exception {
        String folder = temp.getRoot() + "/";
        assertEquals(Arrays.asList("return\tnull", "event\tServer Fault\terror"), host.step("call\tDownload\t" + folder + "\t" + url + "/missing.zip"));
        // A URL without a scheme fails in java.net.URL, whose message "no protocol: nowhere"
        // becomes the error event's code.
        assertEquals(Arrays.asList("return\tnull", "event\tno protocol: nowhere\terror"), host.step("call\tDownload\t" + folder + "\tnowhere"));
        // Leaving out the URL throws out of the call instead of sending an error event.
        assertEquals(Arrays.asList("exception\tjava.lang.RuntimeException: Assertion Failed"), host.step("call\tDownload\t" + folder));
    }
}
