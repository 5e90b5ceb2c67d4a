package it.custom.powertool.api.android.printerio;

/**
 * PrinterHandshake's cached outcome for one printer name.
 */
class PrinterEntry {
    String printerName;
    int useCount = 0;
    boolean lastResult = false;
    /**
     * Zero until the printer is first used or checked.
     */
    long lastUsed = 0;
    long lastChecked = 0;

    PrinterEntry(String printerName) {
        this.printerName = printerName;
    }
}
