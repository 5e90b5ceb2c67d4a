/*
 * Tests PrinterHandshake.verifyPrinter against printers that answer its challenge in different
 * ways. A plain CustomPrinter records the frame and throws on every read, which lets a test
 * inspect the frame's layout. AnsweringPrinter builds a reply from whatever challenge it is sent,
 * queues it behind optional junk, splits it over two reads and can offset its checksum. A subclass
 * can alter the challenge before the reply is built. The exchange counts show that an accepted
 * printer is not challenged again, while a refused one is.
 */
package it.custom.powertool.api.android.printerio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.CustomPrinter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

@RunWith(RobolectricTestRunner.class)
public class PrinterHandshakeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A printer of the test's own that answers each challenge as a genuine one would. */
    private class AnsweringPrinter extends CustomPrinter {
        /**
         * Ints queued as a separate read ahead of each reply.
         */
        final int[] junk;
        /**
         * Added to the correct checksum, so any non-zero value makes the reply's checksum byte
         * wrong.
         */
        final int checksumError;
        /**
         * Reads that readData hands out in order, one array per call.
         */
        final Deque<int[]> answers = new ArrayDeque<int[]>();
        /**
         * Counts writeData calls, that is, challenges received.
         */
        int exchanges = 0;

        AnsweringPrinter(String name, int[] junk, int checksumError) {
            super(name, tmp.getRoot());
            this.junk = junk;
            this.checksumError = checksumError;
        }

        @Override
        public void writeData(int[] frame) {
            exchanges++;
            byte[] challenge = new byte[16];
            // The challenge is frame[3] to frame[18], the 16 bytes after the three-int header.
            for (int i = 0; i < 16; i++) challenge[i] = (byte) frame[3 + i];
            byte key = (byte) 0x5A;
            // The payload is the transformed challenge, followed by the byte passed to the
            // transform as its 17th byte.
            byte[] payload = Arrays.copyOf(ByteTransform.transform(challenge, key), 17);
            payload[16] = key;
            // Reply layout: header 31, 1, 2 at 0 to 2, 17 payload bytes at 3 to 19, checksum at 20
            // and trailer 16, 17, 18 at 21 to 23.
            int[] answer = new int[24];
            answer[0] = 31; answer[1] = 1; answer[2] = 2;
            for (int i = 0; i < 17; i++) answer[3 + i] = payload[i] & 0xFF;
            // Masking keeps the checksum one unsigned byte even when checksumError pushes it past
            // 255.
            answer[20] = (ByteTransform.checksum(payload) + checksumError) & 0xFF;
            answer[21] = 16; answer[22] = 17; answer[23] = 18;
            // The junk is queued first, so the handshake has to look past a whole read before it
            // reaches the frame.
            answers.add(junk);
            // the answer arrives in two reads
            answers.add(Arrays.copyOfRange(answer, 0, 10));
            answers.add(Arrays.copyOfRange(answer, 10, 24));
        }

        @Override
        public int[] readData() throws CustomException {
            // An empty queue means nothing is left to answer, so the read fails the same way a
            // read timeout does.
            if (answers.isEmpty()) throw new CustomException("timeout");
            return answers.poll();
        }
    }

    @Test
    public void standInNeverAnswers() throws Exception {
        CustomPrinter printer = new CustomPrinter("stand-in", tmp.getRoot());
        assertFalse(PrinterHandshake.verifyPrinter(printer));
        // The frame written before the failed read is still recorded, so its layout can be checked
        // even though verification fails.
        int[] frame = printer.getWrittenData().get(0);
        assertEquals(23, frame.length);
        assertArrayEquals(new int[] {31, 1, 2}, Arrays.copyOfRange(frame, 0, 3));
        assertArrayEquals(new int[] {16, 17, 18}, Arrays.copyOfRange(frame, 20, 23));
        byte[] challenge = new byte[16];
        for (int i = 0; i < 16; i++) challenge[i] = (byte) frame[3 + i];
        // frame[19] carries the challenge's checksum, masked to one unsigned byte.
        assertEquals(ByteTransform.checksum(challenge) & 0xFF, frame[19]);
    }

    @Test
    public void genuineAnswerAfterJunkIsAcceptedAndCached() throws Exception {
        // junk that holds a partial header must not hide the real frame
        AnsweringPrinter printer = new AnsweringPrinter("genuine", new int[] {7, 31, 1, 9, 31}, 0);
        // The junk 7, 31, 1, 9, 31 starts the header (31, 1) and ends with another 31, so a search
        // that keys on those values alone would start in the wrong place.
        assertTrue(PrinterHandshake.verifyPrinter(printer));
        assertTrue(PrinterHandshake.verifyPrinter(printer));
        // The second call succeeds with exchanges still at 1, so the first success is remembered
        // for this printer.
        assertEquals(1, printer.exchanges);
    }

    @Test
    public void wrongChecksumIsRefusedAndCheckedAgain() throws Exception {
        AnsweringPrinter printer = new AnsweringPrinter("forged", new int[0], 1);
        assertFalse(PrinterHandshake.verifyPrinter(printer));
        assertFalse(PrinterHandshake.verifyPrinter(printer));
        // Two exchanges show that a refusal is not remembered, so each call challenges the printer
        // again.
        assertEquals(2, printer.exchanges);
    }

    @Test
    public void wrongTransformationIsRefused() throws Exception {
        AnsweringPrinter printer = new AnsweringPrinter("impostor", new int[0], 0) {
            @Override
            public void writeData(int[] frame) {
                // Cloning leaves the frame that was sent untouched, so the reply fits a challenge
                // whose first byte differs in its low bit.
                frame = frame.clone();
                frame[3] ^= 1; // answers another challenge
                super.writeData(frame);
            }
        };
        // The reply's checksum is correct for its own payload, yet it is refused because the
        // payload is not the transform of the challenge actually sent.
        assertFalse(PrinterHandshake.verifyPrinter(printer));
    }
}
