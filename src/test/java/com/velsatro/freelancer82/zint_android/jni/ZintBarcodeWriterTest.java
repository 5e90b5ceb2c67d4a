/*
 * Runs the barcode writer under Robolectric: each test encodes with a fresh ZintBarcodeWriter,
 * prints a PNG into a temporary folder and checks the decoded pixels or the thrown
 * BarcodeException.
 */
package com.velsatro.freelancer82.zint_android.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.velsatro.freelancer82.zint_android.api.BarcodeException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ZintBarcodeWriterTest {

    /**
     * zint symbology numbers, as passed to setSymbology.
     */
    private static final int CODE128 = 20;
    private static final int EAN13 = 13;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Prints with format 0 and releases the writer before decoding, so each writer serves exactly
     * one print.
     */
    private Bitmap print(ZintBarcodeWriter writer, String name) throws Exception {
        File png = new File(tmp.getRoot(), name);
        writer.print(png, 0);
        writer.release();
        return BitmapFactory.decodeFile(png.getPath());
    }

    @Test
    public void textAndHexBytesPrintTheSameBars() throws Exception {
        ZintBarcodeWriter text = new ZintBarcodeWriter();
        text.setSymbology(CODE128);
        text.setShowHumanReadableText(0);
        text.encode2("ABC-123");
        Bitmap fromText = print(text, "text.png");

        // Scans the middle row: more than 10 dark pixels, but not nearly all of them, shows that
        // both bars and gaps were drawn.
        int dark = 0;
        int y = fromText.getHeight() / 2;
        for (int x = 0; x < fromText.getWidth(); x++)
            if (Color.red(fromText.getPixel(x, y)) < 100) dark++;
        assertTrue(dark > 10 && dark < fromText.getWidth() - 10);

        ZintBarcodeWriter hex = new ZintBarcodeWriter();
        hex.setSymbology(CODE128);
        hex.setShowHumanReadableText(0);
        // The same seven ASCII bytes given as raw data must give a pixel-identical image.
        hex.encodeHex("ABC-123".getBytes("US-ASCII"));
        assertTrue(fromText.sameAs(print(hex, "hex.png")));
    }

    @Test
    public void invalidDataThrowsZintsCodeAndText() {
        ZintBarcodeWriter writer = new ZintBarcodeWriter();
        writer.setSymbology(EAN13);
        try {
            writer.encode2("ABCDEF");
            fail("no BarcodeException");
        } catch (BarcodeException e) {
            assertEquals(6, e.getCode());
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid character"));
        }
        // A second release must not throw.
        writer.release();
        writer.release();
    }
}
