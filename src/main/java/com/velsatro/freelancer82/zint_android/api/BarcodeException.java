package com.velsatro.freelancer82.zint_android.api;

/**
 * A barcode library error: its return code and error text.
 */
public class BarcodeException extends Exception {

    /**
     * The library's return code, e.g. 6 when EAN-13 is given letters.
     */
    private final int code;

    public BarcodeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
