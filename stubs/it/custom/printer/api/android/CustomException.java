// Stand-in for the printer SDK's CustomException (the SDK itself is not available here).
package it.custom.printer.api.android;

public class CustomException extends Exception {

    public CustomException(String message) {
        super(message);
    }
}
