package it.custom.powertool.api.android.printerio;

class BarcodeItem extends CanvasItem {
    /**
     * Marks an option the template leaves out; BarcodeEncoder passes only other values to zint.
     */
    static final int NOT_SET = 1515870810;

    int type = 0;      // zint symbology
    String text = "";
    int hrt = -1;      // human readable text: -1 zint's default, 0 hide, 1 show
    int inputMode = 1; // 0 comma-separated hex bytes, 1 unicode, 2 GS1
    String primary = "";
    int option1 = NOT_SET;
    int option2 = NOT_SET;
    int option3 = NOT_SET;

    BarcodeItem() {
        kind = 3;
    }
}
