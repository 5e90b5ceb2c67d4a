/*
 * A caller sets the symbol's options on one writer, encodes once with encode2 or encodeHex, prints
 * to a file with format 0 and then releases it; BarcodeEncoder releases in a finally block, so a
 * failed encode or print also frees it.
 */
package com.velsatro.freelancer82.zint_android.api;

import java.io.File;
import java.io.IOException;

/**
 * A barcode writer: set the symbol's options, encode the data, print it to a file, release it.
 */
public abstract class BarcodeWriter {

    public abstract void setSymbology(int symbology);

    public abstract void setHeight(int height);

    public abstract void setWhitespaceWidth(int width);

    public abstract void setBorderWidth(int width);

    public abstract void setOutputOptions(int options);

    public abstract void setForegroundColour(int colour);

    public abstract void setBackgroundColour(int colour);

    public abstract void setScale(float scale);

    public abstract void setOption1(int option);

    public abstract void setOption2(int option);

    public abstract void setOption3(int option);

    public abstract void setShowHumanReadableText(int show);

    public abstract void setInputMode(int mode);

    public abstract void setText(String text);

    public abstract void setPrimary(String primary);

    public abstract void clear();

    /**
     * Takes text in the mode chosen by setInputMode; data the symbology cannot hold throws, as
     * letters in EAN-13 give code 6.
     */
    public abstract void encode2(String content) throws BarcodeException;

    public abstract void encodeHex(byte[] content) throws BarcodeException;

    public abstract void print(File outputFile, int format) throws BarcodeException, IOException;

    public abstract void release();
}
