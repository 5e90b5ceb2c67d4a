/*
 * Implements BarcodeWriter by forwarding each setting to the native zint binding through one
 * handle that the constructor obtains. Callers set options, encode the content as a string or as
 * raw bytes, and then print to a file; clear resets the native state between uses. Native return
 * codes become exceptions: encoding fails on any nonzero code except the warning code, while
 * printing fails on any nonzero code. The handle is freed by release, or by finalize if release
 * was never called.
 */
package com.velsatro.freelancer82.zint_android.jni;

import android.util.Log;

import com.velsatro.freelancer82.zint_android.api.BarcodeException;
import com.velsatro.freelancer82.zint_android.api.BarcodeWriter;

import java.io.File;
import java.io.IOException;

public class ZintBarcodeWriter extends BarcodeWriter {

    /**
     * Return codes of the native calls; encoding logs the warning code and carries on, while print
     * treats it as a failure.
     */
    private static final int WARNING_CODE = 2;
    private static final int TOO_LONG_CODE = 5;
    private static final int INVALID_DATA_CODE = 6;
    private static final int INVALID_CHECK_CODE = 7;
    private static final int INVALID_OPTION_CODE = 8;
    private static final int ENCODING_PROBLEM_CODE = 9;
    private static final int FILE_ACCESS_CODE = 10;
    private static final int MEMORY_CODE = 11;

    /**
     * Zero means there is no native object: either create failed or release has already freed it.
     */
    private int handle = 0;

    private static final String LOG_TAG = ZintBarcodeWriter.class.getName();

    public ZintBarcodeWriter() {
        handle = Zint.create();
        // A zero handle means the native allocation failed, so construction fails instead of
        // leaving a writer that cannot be used.
        if (handle == 0)
            throw  new OutOfMemoryError();
    }

    @Override
    public void setSymbology(int symbology) {
        Zint.setSymbology(handle, symbology);
    }

    @Override
    public void setHeight(int height) {
        Zint.setHeight(handle, height);
    }

    @Override
    public void setWhitespaceWidth(int width) {
        Zint.setWhitespace_width(handle, width);
    }

    @Override
    public void setBorderWidth(int width) {
        Zint.setBorder_width(handle, width);
    }

    @Override
    public void setOutputOptions(int options) {
        Zint.setOutput_options(handle, options);
    }

    @Override
    public void setForegroundColour(int colour) {
        String str = toHexColour(colour);
        Zint.setFgcolour(handle, str);
    }

    @Override
    public void setBackgroundColour(int colour) {
        String str = toHexColour(colour);
        Zint.setBgcolour(handle, str);
    }

    @Override
    public void setScale(float scale) {
        Zint.setScale(handle, scale); }

    @Override
    public void setOption1(int option) {
        Zint.setOption_1(handle, option);
    }

    @Override
    public void setOption2(int option) {
        Zint.setOption_2(handle, option);
    }

    @Override
    public void setOption3(int option) {
        Zint.setOption_3(handle, option);
    }

    @Override
    public void setShowHumanReadableText(int show) {
        Zint.setShow_hrt(handle, show);
    }

    @Override
    public void setInputMode(int mode) {
        Zint.setInput_mode(handle, mode);
    }

    @Override
    public void setText(String text) {
        Zint.setText(handle, text);
    }

    @Override
    public void setPrimary(String primary) {
        Zint.setPrimary(handle, primary);
    }

    @Override
    public void clear() {
        Zint.clear(handle);
    }

    @Override
    public void encode2(String content) throws BarcodeException {
        int ret = 0;
        // Any nonzero code other than the warning code throws with the native error text. A
        // warning is only logged, so the caller sees success.
        if ((ret = Zint.encode(handle, content)) != 0 && ret != WARNING_CODE) {
            String error =  Zint.getErrtxt(handle);
            Log.i(LOG_TAG, "encode() RC=" + ret + " errorText:" + error);
            throw new  BarcodeException(ret, error);
        }else if(ret == WARNING_CODE){
            Log.i(LOG_TAG, "Warning (RC==2) fro zint: " + Zint.getErrtxt(handle));
        }

    }

    @Override
    public void encodeHex(byte[] content) throws BarcodeException {
        int ret = 0;
        // Uses the same return-code handling as encode2, but passes the raw bytes to hexencode.
        if ((ret = Zint.hexencode(handle, content)) != 0 && ret != WARNING_CODE) {
            String error =  Zint.getErrtxt(handle);
            Log.i(LOG_TAG, "encode() RC=" + ret + " errorText:" + error);
            throw new  BarcodeException(ret, error);
        }else if(ret == WARNING_CODE){
            Log.i(LOG_TAG, "Warning (RC==2) fro zint: " + Zint.getErrtxt(handle));
        }
    }

    @Override
    public void print(File outputFile, int format) throws BarcodeException, IOException {
        String fileNameStr = outputFile.getAbsolutePath();
        // The native print writes to the path stored on the handle, so the output file has to be
        // set before print is called.
        Zint.setOutfile(handle, fileNameStr);

        int ret = 0;
        if ((ret = Zint.print(handle, format)) != 0) {
            String error =  Zint.getErrtxt(handle);
            // File access errors and unlisted codes become IOException. The listed encoding codes,
            // including the warning code, become BarcodeException.
            switch (ret) {
                case FILE_ACCESS_CODE:
                    throw new IOException(error);
                case WARNING_CODE:
                case TOO_LONG_CODE:
                case INVALID_DATA_CODE:
                case INVALID_CHECK_CODE:
                case INVALID_OPTION_CODE:
                case ENCODING_PROBLEM_CODE:
                case MEMORY_CODE:
                    throw new BarcodeException(ret, error);
                default:
                    throw new IOException(error);
            }

        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Skipped after release, which zeroes the handle, so the native object is not deleted
        // twice.
        if (handle != 0) {
            Zint.delete( handle);
        }

        super.finalize();
    }

    @Override
    public void release() {
        try {
            if (handle == 0)
                return;
            // Zeroing the handle afterwards means a second release, or a later finalize, does
            // nothing.
            Zint.delete(handle);
            handle = 0;
        }catch (Exception ex)
        {
            // errors while releasing are ignored
            return;
        }
    }

    private static String toHexColour(int colour) {
        Log.v("Zint", Integer.toString(colour));
        // %08x yields eight hex digits with the top byte first, so 0xFF336699 becomes ff336699 and
        // then 336699 after the substring.
        String hex = String.format("%08x", colour);
        // drop the alpha byte, zint expects RRGGBB
        if (hex.length() > 6) {
            hex = hex.substring(2);
        }
        Log.v("Zint", hex);
        return hex;
    }


}
