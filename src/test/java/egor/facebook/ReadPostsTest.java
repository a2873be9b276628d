/*
 * Tests ReadPosts end to end against a Python stub server that is started once for the whole
 * class. The stub is given port 0 and prints its chosen port as the first line of its standard
 * output. The test reads that port and points facebook4j's REST base URL and access-token URL at
 * the stub before any test runs. run captures ReadPosts' output as UTF-8 and restores System.out
 * even if main throws. date() formats an instant with Date.toString, so the expected text follows
 * the JVM's default time zone.
 */
package egor.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Instant;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs ReadPosts against stubs/graph_api.py serving stubs/graph.json. */
public class ReadPostsTest {

    private static Process graphApi;

    @BeforeClass
    public static void startGraphApi() throws Exception {
        // Stub errors are passed through to the test's own stderr, so a failed start stays
        // visible.
        graphApi = new ProcessBuilder("python3", "stubs/graph_api.py", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the stub prints its port line.
        String port = new BufferedReader(new InputStreamReader(graphApi.getInputStream(), "UTF-8")).readLine();
        System.setProperty("facebook4j.restBaseURL", "http://127.0.0.1:" + port + "/");
        System.setProperty("facebook4j.oauth.accessTokenURL", "http://127.0.0.1:" + port + "/oauth/access_token");
    }

    @AfterClass
    public static void stopGraphApi() {
        // Stops the stub process once all tests have run.
        graphApi.destroy();
    }

    private static String run(String... args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            ReadPosts.main(args);
        } finally {
            System.setOut(saved);
        }
        return bytes.toString("UTF-8");
    }

    private static String date(String instant) {
        return Date.from(Instant.parse(instant)).toString();
    }

    @Test
    public void printsThePostsNewestFirstThenThePage() throws Exception {
        String[] lines = run("-t", "TOKEN-1", "-p", "egorpage").split("\n");
        assertEquals("0 egorpage_3 Egor " + date("2026-12-03T08:30:00Z") + " Third post", lines[0]);
        assertEquals("[https://example.org/third]", lines[1]);
        assertEquals("1 egorpage_2 unknown " + date("2026-12-02T12:00:00Z") + " Second post", lines[4]);
        assertEquals("2 egorpage_1 Egor " + date("2026-12-01T10:00:00Z") + " First post", lines[8]);
        assertTrue(lines[10], lines[10].contains("totalCount=2"));
        assertTrue(lines[11], lines[11].startsWith("1 1_c1 ") && lines[11].contains("name=Ann") && lines[11].endsWith(" 3 Nice"));
        assertTrue(lines[12], lines[12].startsWith("2 1_c2 ") && lines[12].endsWith(" 0 Thanks"));
        assertEquals("egorpage https://example.org/egorpage Egor's page", lines[14]);
        assertEquals(15, lines.length);
    }

    @Test
    public void appIdWithASecretHoldingAColonGetsAToken() throws Exception {
        // The secret itself contains a colon, so -a must split the app id from the secret at the
        // first colon only for the test to receive a token.
        assertTrue(run("-a", "1234:s3cr:et", "-p", "egorpage").endsWith("egorpage https://example.org/egorpage Egor's page\n"));
    }

    @Test
    public void missingPageIdPrintsTheUsage() throws Exception {
        // With no -p page id, only the usage text is printed.
        assertTrue(run("-t", "TOKEN-1").startsWith("usage: egor.facebook.ReadPosts"));
    }
}
