/*
 * Runs ReadDump.main over a two-record dump file, with System.out captured, and checks the lines
 * it prints. It also checks how LinkExtractor's two constructor flags filter the parsed page. The
 * expected links are stored as written in the page, not resolved against the base: their fragments
 * are removed, a fragment-only link is dropped, and a repeated link appears once.
 */
package egor.robot;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadDumpTest {

    /**
     * A page with a base element, a link with a fragment, a fragment-only link, an image, and the
     * same link twice.
     */
    private static final byte[] PAGE = ("<html><head><base href=\"http://example.org/d/\"></head><body>"
            + "<a href=\"p.html#top\">p</a><a href=\"#top\">top</a><img src=\"i.png\"/>"
            + "<a href=\"q.html\">q</a><a href=\"q.html\">again</a></body></html>").getBytes(UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mainPrintsEachRecordWithTheLinksOfItsPage() throws Exception {
        File file = folder.newFile("dump");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            DumpInputStreamTest.writeRecord(out, "http://example.org/", 200, new String[0], true, PAGE);
            // The false flag gives this record no data, so only its status line is expected.
            DumpInputStreamTest.writeRecord(out, "http://example.org/gone", 404, new String[0], false, PAGE);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(bytes, true));
        try {
            ReadDump.main(new String[]{file.getPath()});
        } finally {
            System.setOut(saved);
        }
        String[] lines = bytes.toString("UTF-8").split("\n");
        assertEquals("200 http://example.org/", lines[0]);
        assertEquals("base http://example.org/d/", lines[1]);
        // Compared as a set because the order of the links is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("  p.html", "  i.png", "  q.html")),
                new HashSet<>(Arrays.asList(lines).subList(2, 5)));
        assertEquals("404 http://example.org/gone", lines[5]);
        assertEquals(6, lines.length);
    }

    @Test
    public void flagsLeaveOutHrefsOrImages() throws Exception {
        // The first flag keeps anchor hrefs and the second keeps image sources.
        LinkExtractor noHref = new LinkExtractor(false, true);
        ReadDump.parse("http://example.org/", PAGE, noHref);
        assertEquals(new HashSet<>(Arrays.asList("i.png")), noHref.items());
        LinkExtractor noImg = new LinkExtractor(true, false);
        ReadDump.parse("http://example.org/", PAGE, noImg);
        assertEquals(new HashSet<>(Arrays.asList("p.html", "q.html")), noImg.items());
    }
}
