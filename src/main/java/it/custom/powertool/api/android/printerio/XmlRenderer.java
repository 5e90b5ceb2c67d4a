/*
 * Both paths go through LabelCanvas. Preview writes the watermarked PNG straight to the given path
 * and returns LabelCanvas's status. Print renders without the watermark into a cache file, decodes
 * it into a Bitmap and hands that Bitmap to the printer.
 */
package it.custom.powertool.api.android.printerio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.CustomPrinter;

import java.io.File;

/**
 * Renders a parsed canvas to a PNG preview, or to an image handed to the printer.
 */
public class XmlRenderer {

    public static int preview(Context context, XmlCanvas canvas, String pngPath) {
        return LabelCanvas.renderWithPreview(context, canvas, pngPath);
    }

    public static void print(Context context, XmlCanvas canvas, CustomPrinter printer) throws CustomException {
        printer.printImage(renderLabel(context, canvas));
    }

    /**
     * leftAlign, widthOption and width go to printImage unchanged.
     */
    public static void print(Context context, XmlCanvas canvas, CustomPrinter printer, int leftAlign, int widthOption, int width) throws CustomException {
        printer.printImage(renderLabel(context, canvas), leftAlign, widthOption, width);
    }

    // Render without the watermark into the cache dir and decode the result.
    private static Bitmap renderLabel(Context context, XmlCanvas canvas) throws CustomException {
        File png = new File(context.getCacheDir(), "printlabel.png");
        Bitmap label = null;
        if (LabelCanvas.renderWithoutPreview(context, canvas, png.getAbsolutePath()) == 0) {
            label = BitmapFactory.decodeFile(png.getAbsolutePath());
        }
        // The file is removed whether or not rendering succeeded; a nonzero status and an
        // unreadable file both end in CustomException, so the printer is never called.
        png.delete();
        if (label == null) {
            throw new CustomException("label rendering failed");
        }
        return label;
    }
}
