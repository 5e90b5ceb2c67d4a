package it.custom.powertool.api.android.printerio;

class BitmapItem extends CanvasItem {
    /**
     * A relative path is resolved against the template's folder, as its parse error shows.
     */
    String filePath = "";
    int scaleX = 100;
    int scaleY = 100;
    int fitMode = 0; // with width and height both set: 1 fit inside, 2 fill and crop

    BitmapItem() {
        kind = 1;
    }
}
