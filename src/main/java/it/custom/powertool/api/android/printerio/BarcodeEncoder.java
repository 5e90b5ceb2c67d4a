package it.custom.powertool.api.android.printerio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velsatro.freelancer82.zint_android.api.BarcodeException;
import com.velsatro.freelancer82.zint_android.jni.ZintBarcodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Encodes a barcode item's values with zint into a PNG file of the item's size.
 */
class BarcodeEncoder {

    /**
     * Returns 0, or -1 with zint's error text in error[0]. Width and height of -1 keep zint's
     * size; with only one of them given the aspect ratio is kept.
     */
    static int encode(int type, String text, int hrt, int inputMode, String primary, int option1, int option2, int option3,
                      String outPng, int width, int height, String[] error) {
        // A new writer is made for each call and released in finally on every path, errors
        // included.
        ZintBarcodeWriter writer = new ZintBarcodeWriter();
        try {
            writer.setSymbology(type);
            // -1 leaves zint's default; any other value is passed on.
            if (hrt >= 0) writer.setShowHumanReadableText(hrt);
            // Options left at NOT_SET keep zint's defaults.
            if (option1 != BarcodeItem.NOT_SET) writer.setOption1(option1);
            if (option2 != BarcodeItem.NOT_SET) writer.setOption2(option2);
            if (option3 != BarcodeItem.NOT_SET) writer.setOption3(option3);
            // primary must not be null; BarcodeItem starts it as "".
            if (primary.length() > 0) writer.setPrimary(primary);
            // Only mode 0 is parsed as hex; a null from parseHex falls through to the text path.
            byte[] bytes = (inputMode == 0) ? parseHex(text) : null;
            if (bytes != null) {
                writer.encodeHex(bytes);
            } else {
                // bad hex is rendered as a unicode string
                writer.setInputMode(inputMode == 0 ? 1 : inputMode);
                writer.encode2(text);
            }
            // zint writes the image at its own size; scale then rewrites the same file.
            writer.print(new File(outPng), 0);
            return scale(outPng, width, height);
        } catch (BarcodeException | IOException e) {
            // error must have at least one slot.
            error[0] = e.getMessage();
            return -1;
        } finally {
            writer.release();
        }
    }

    // "0a,ff,41" to its bytes, or null when a value is not a hex byte
    private static byte[] parseHex(String text) {
        // Empty input, or an empty field such as "41,,42", fails parseInt and yields null. split
        // drops trailing commas.
        String[] codes = text.split(",");
        byte[] bytes = new byte[codes.length];
        for (int i = 0; i < codes.length; i++) {
            try {
                // parseInt with radix 16 accepts a sign, so "-1" parses and the range check
                // rejects it, as it rejects "100".
                int code = Integer.parseInt(codes[i], 16);
                if (code < 0 || code > 255) return null;
                bytes[i] = (byte) code;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return bytes;
    }

    private static int scale(String png, int width, int height) throws IOException {
        // Any value of 0 or less counts as unset; with both unset, the file is never decoded.
        if (width <= 0 && height <= 0) return 0;
        Bitmap src = BitmapFactory.decodeFile(png);
        if (src == null) throw new IOException("cannot read " + png);
        // E.g. a 200x100 PNG asked for height 50 becomes 100 wide.
        if (width <= 0) width = Math.round((float) src.getWidth() * height / src.getHeight());
        if (height <= 0) height = Math.round((float) src.getHeight() * width / src.getWidth());
        // No filtering, so bar edges stay hard instead of turning grey.
        Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, false);
        try (FileOutputStream out = new FileOutputStream(png)) {
            scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return 0;
    }
}
