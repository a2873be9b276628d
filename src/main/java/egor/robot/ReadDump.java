/*
 * Prints every record of each dump file named on the command line, reading the records one after
 * another until the file ends. Each record must be read in the stream's fixed order (URL, status,
 * headers, data), because every read advances the same DumpInputStream. When a record has data,
 * the page is parsed with NekoHTML, with a LinkExtractor installed as its only document filter.
 * The extractor's base URI and links are then printed below the record's "STATUS URL" line.
 */
package egor.robot;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.xerces.xni.parser.XMLDocumentFilter;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.cyberneko.html.HTMLConfiguration;

/**
 * Prints the records of crawl dump files, each as "STATUS URL", and for a record with data the
 * base URI and the links of the page that LinkExtractor collects.
 */
public class ReadDump {

    public static void main(String[] args) throws IOException, URISyntaxException {
        for (String file : args) {
            try (DumpInputStream dump = new DumpInputStream(file)) {
                while (true) {
                    String url;
                    try {
                        url = dump.readUrl();
                    } catch (EOFException ex) {
                        // An EOFException from readUrl is the normal end of a file; one thrown by
                        // any later read in the record propagates out of main.
                        break;
                    }
                    int status = dump.readStatus();
                    // The headers are read and discarded, only to move the stream on to the data.
                    dump.readHeaders();
                    byte[] data = dump.readData();
                    System.out.println(status + " " + url);
                    if (data != null) {
                        // A new extractor for each record keeps one page's links from mixing with
                        // the next page's.
                        LinkExtractor extractor = new LinkExtractor(true, true);
                        parse(url, data, extractor);
                        if (extractor.getBaseUri() != null) {
                            System.out.println("base " + extractor.getBaseUri());
                        }
                        for (String link : extractor.items()) {
                            System.out.println("  " + link);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the HTML parser over the record's bytes, with the record URL as the system id, and lets
     * the given extractor see the document events; results stay in the extractor.
     */
    static void parse(String url, byte[] data, LinkExtractor extractor) throws IOException {
        HTMLConfiguration parser = new HTMLConfiguration();
        parser.setProperty("http://cyberneko.org/html/properties/filters", new XMLDocumentFilter[]{extractor});
        parser.parse(new XMLInputSource(null, url, null, new ByteArrayInputStream(data), null));
    }
}
