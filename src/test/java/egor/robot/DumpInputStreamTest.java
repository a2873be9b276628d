/*
 * Checks that DumpInputStream reads back records written in the dump layout. The writer helpers
 * build each record as follows: the URL in writeUTF form, the status and the header-pair count as
 * pack7 numbers, then the header names and values alternately. After these come the data chunks,
 * each prefixed by its length, a zero length ending the list, and a boolean flag. The test expects
 * the chunks to be joined into one array, and readData to return null for a record whose flag is
 * false even though a chunk was written.
 */
package egor.robot;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.http.Header;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DumpInputStreamTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes a number packed 7 bits a byte, the low-order group first. */
    static void writePack7(DataOutputStream out, int n) throws IOException {
        // Emits the low 7 bits with the high bit set while more remain. For example, 300 gives 172
        // (44 | 0x80) and then 2, which readPack7 rebuilds as 44 + 2 << 7 = 300.
        for (; n > 0x7F; n >>>= 7) {
            out.write(n & 0x7F | 0x80);
        }
        out.write(n);
    }

    /** Writes one record: its headers as key, value pairs, its data in the given chunks. */
    static void writeRecord(DataOutputStream out, String url, int status, String[] headers, boolean flag,
            byte[]... chunks) throws IOException {
        out.writeUTF(url);
        writePack7(out, status);
        writePack7(out, headers.length / 2);
        for (String s : headers) {
            out.writeUTF(s);
        }
        for (byte[] chunk : chunks) {
            writePack7(out, chunk.length);
            out.write(chunk);
        }
        // A zero length ends the chunk list, so an empty chunk passed in would be read as the end
        // of the data.
        writePack7(out, 0);
        out.writeBoolean(flag);
    }

    @Test
    public void readsRecordsInOrder() throws Exception {
        File file = folder.newFile("dump");
        byte[] first = "<html>".getBytes(UTF_8);
        // At 300 bytes, the chunk's length needs two pack7 bytes, exercising the multi-byte case.
        byte[] second = new byte[300];
        Arrays.fill(second, (byte) 'x');
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            writeRecord(out, "http://example.org/", 200,
                    new String[]{"Content-Type", "text/html", "Server", "s"}, true, first, second);
            writeRecord(out, "http://example.org/gone", 404, new String[0], false, first);
        }
        try (DumpInputStream in = new DumpInputStream(file.getPath())) {
            assertEquals("http://example.org/", in.readUrl());
            assertEquals(200, in.readStatus());
            Header[] headers = in.readHeaders();
            assertEquals(2, headers.length);
            assertEquals("Server", headers[1].getName());
            assertEquals("s", headers[1].getValue());
            byte[] data = in.readData();
            // The 6 bytes of "<html>" followed by the 300-byte chunk.
            assertEquals(306, data.length);
            assertArrayEquals(second, Arrays.copyOfRange(data, 6, 306));

            assertEquals("http://example.org/gone", in.readUrl());
            assertEquals(404, in.readStatus());
            assertEquals(0, in.readHeaders().length);
            assertNull(in.readData());
        }
    }
}
