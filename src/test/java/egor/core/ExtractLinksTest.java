/*
 * Tests ExtractLinks' command line and its load method, checking the exact text written to
 * System.out. Before each test, System.out is redirected into an in-memory buffer; after each test
 * it is restored and any HTTP server is stopped. Feed files are written to a temporary folder. A
 * loopback HttpServer answers every request with the RSS feed and records the request URI, so
 * tests can tell a direct request from one sent through a proxy. Each expected output line is
 * "<time> <link>": the RSS items carry no date and print 0, and the Atom entry prints its updated
 * time in epoch milliseconds.
 */
package egor.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Instant;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractLinksTest {

    /**
     * The items have no date element, which is why their expected time is 0.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>R</title>"
            + "<link>http://example.org/</link><description>d</description>"
            + "<item><title>1</title><link>http://example.org/1</link></item>"
            + "<item><title>2</title><link>http://example.org/2</link></item></channel></rss>";
    /**
     * The entry has a plain link and an enclosure link; the tests expect the plain link to be
     * printed twice and the enclosure once.
     */
    private static final String ATOM = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
            + "<title>A</title><id>urn:f</id><updated>2026-12-01T10:00:00Z</updated>"
            + "<entry><title>a</title><id>urn:a</id><updated>2026-12-01T10:00:00Z</updated>"
            + "<link href=\"http://example.org/a\"/><link rel=\"enclosure\" href=\"http://example.org/a.mp3\"/></entry></feed>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream savedOut;
    private HttpServer server;
    private URI requested;

    @Before
    public void captureOut() {
        savedOut = System.out;
        // Autoflush makes each println reach the buffer before the assertions read it.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restore() {
        System.setOut(savedOut);
        // Only tests that called serveRss have a server to stop.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves RSS on 127.0.0.1 for any request and returns the port. */
    private int serveRss() throws Exception {
        // Port 0 lets the system choose a free port, which is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A direct request gives only the path here, while a request through a proxy gives the
            // full URL.
            requested = exchange.getRequestURI();
            byte[] body = RSS.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    private String write(String name, String content) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes(UTF_8));
        return file.getPath();
    }

    @Test
    public void mainPrintsTheLinksOfEachFileInOrder() throws Exception {
        ExtractLinks.main(new String[]{"-f", write("rss.xml", RSS), "-f", write("atom.xml", ATOM)});
        // The Atom entry's updated time converted to epoch milliseconds, the time expected on each
        // of its lines.
        long t = Instant.parse("2026-12-01T10:00:00Z").toEpochMilli();
        assertEquals("0 http://example.org/1\n0 http://example.org/2\n"
                + t + " http://example.org/a\n" + t + " http://example.org/a\n" + t + " http://example.org/a.mp3\n",
                out.toString("UTF-8"));
    }

    @Test
    public void loadReadsAnHttpUrl() throws Exception {
        int port = serveRss();
        new ExtractLinks().load("http://127.0.0.1:" + port + "/feed.xml");
        assertEquals("/feed.xml", requested.toString());
        assertEquals("0 http://example.org/1\n0 http://example.org/2\n", out.toString("UTF-8"));
    }

    @Test
    public void loadGoesThroughTheProxy() throws Exception {
        int port = serveRss();
        // The constructor argument is a host:port proxy; the feed host can never resolve, so the
        // request succeeds only if it goes through the local server.
        new ExtractLinks("127.0.0.1:" + port).load("http://feeds.invalid/x.xml");
        assertEquals("http://feeds.invalid/x.xml", requested.toString());
        assertEquals("0 http://example.org/1\n0 http://example.org/2\n", out.toString("UTF-8"));
    }

    @Test
    public void helpAndUnknownOptionPrintTheUsage() throws Exception {
        for (String arg : new String[]{"-help", "-x"}) {
            // Cleared on each pass so each option is checked against its own output alone.
            out.reset();
            ExtractLinks.main(new String[]{arg});
            assertTrue(arg, out.toString("UTF-8").startsWith("usage: egor.core.ExtractLinks [-f <FILENAME/URL>] [-help]"));
        }
    }

    /**
     * A path to a file that does not exist makes load throw FileNotFoundException.
     */
    @Test(expected = FileNotFoundException.class)
    public void loadOfAMissingFileThrows() throws Exception {
        new ExtractLinks().load(new File(folder.getRoot(), "missing.xml").getPath());
    }
}
