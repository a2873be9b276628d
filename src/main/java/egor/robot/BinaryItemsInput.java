package egor.robot;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads the packed numbers of a dump file.
 */
public class BinaryItemsInput {

    /**
     * Reads an unsigned number packed 7 bits a byte, the low-order group first; a set high bit
     * means that another byte follows. At end of input it throws EOFException.
     */
    public static long readPack7(DataInput in) throws IOException {
        long result = 0;
        for (int shift = 0;; shift += 7) {
            int b = in.readUnsignedByte();
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
    }
}
