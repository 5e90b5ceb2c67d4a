// Stand-in for the printer SDK's CustomPrinter: no device is behind it. It keeps what it is sent,
// answers no read (there is no firmware to answer a handshake) and saves each printed image as a
// numbered PNG in the folder given at construction.
package it.custom.printer.api.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CustomPrinter {

    private final String printerName;
    private final File imageFolder;
    private final List<int[]> written = new ArrayList<int[]>();
    private int readTimeout = 0;
    private int writeTimeout = 0;
    private int imageCount = 0;

    public CustomPrinter(String printerName, File imageFolder) {
        this.printerName = printerName;
        this.imageFolder = imageFolder;
    }

    public String getPrinterName() {
        return printerName;
    }

    public void setReadTimeout(int milliseconds) {
        readTimeout = milliseconds;
    }

    public void setWriteTimeout(int milliseconds) {
        writeTimeout = milliseconds;
    }

    public void writeData(int[] data) throws CustomException {
        written.add(data.clone());
    }

    /** Everything writeData got, in order. */
    public List<int[]> getWrittenData() {
        return written;
    }

    public int[] readData() throws CustomException {
        try {
            // Every read waits out the whole read timeout, then fails, unlike a real device read,
            // which returns once data arrives.
            Thread.sleep(readTimeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new CustomException("read timeout: no answer from " + printerName);
    }

    public void printImage(Bitmap image) throws CustomException {
        saveImage(image);
    }

    public void printImage(Bitmap image, int leftAlign, int widthOption, int width) throws CustomException {
        saveImage(image);
    }

    private void saveImage(Bitmap image) throws CustomException {
        imageFolder.mkdirs();
        File file = new File(imageFolder, "print-" + (++imageCount) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new CustomException(e.getMessage());
        }
    }
}
