/*
 * Reads records from a binary dump file one field at a time: a URL, a status code, a header list
 * and a body. Every read method consumes the next bytes of the shared DataInputStream, so callers
 * must call them in the order the fields were written. Strings use DataInputStream's modified
 * UTF-8 with a two-byte length, and counts and lengths use BinaryItemsInput.readPack7.
 */
package egor.robot;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class DumpInputStream implements Closeable {

    private final DataInputStream dis;

    public DumpInputStream(String filename) throws FileNotFoundException {
        dis = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
    }

    @Override
    public void close() throws IOException {
        dis.close();
    }

    public String readUrl() throws IOException {
        return dis.readUTF();
    }

    public int readStatus() throws IOException {
        return (int) BinaryItemsInput.readPack7(dis);
    }

    public Header[] readHeaders() throws IOException {
        // The header count comes first, then that many key/value string pairs; a count of 0 gives
        // an empty array.
        Header[] result = new Header[(int) BinaryItemsInput.readPack7(dis)];
        for (int i = 0; i < result.length; i++) {
            String key = dis.readUTF();
            String value = dis.readUTF();
            result[i] = new BasicHeader(key, value);
        }
        return result;
    }

    public byte[] readData() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The body is a run of chunks, each preceded by its length; a length of 0 or less ends the
        // run. For example, lengths 3, 2, 0 yield 5 bytes.
        for (int i = (int) BinaryItemsInput.readPack7(dis); i > 0; i = (int) BinaryItemsInput.readPack7(dis)) {
            byte[] b = new byte[i];
            dis.readFully(b);
            bos.write(b);
        }
        // A trailing flag tells whether a body was recorded; when it is false, null is returned
        // even if chunks were read.
        if (dis.readBoolean()) {
            return bos.toByteArray();
        }
        return null;

    }

}
