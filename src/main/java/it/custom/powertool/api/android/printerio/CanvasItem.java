package it.custom.powertool.api.android.printerio;

import android.graphics.RectF;

/**
 * One item of a label, as CustomXmlParser fills it from the template and LabelCanvas draws it.
 * Positions are pixels; x and y are offsets inside the item's cell until LabelCanvas lays the grid out.
 */
public class CanvasItem {
    int kind = 0;          // 1 image, 2 text, 3 barcode, 4 rectangle, 5 ellipse, 6 line
    String id = "";
    int x = 0;
    int y = 0;
    int rightMargin = 0;
    int bottomMargin = 0;
    /**
     * -1 means the template gives no size; a barcode then keeps zint's size.
     */
    int width = -1;
    int height = -1;
    int rotation = 0;
    int anchor = 0;        // bits 0-1 vertical (1 top, 2 bottom, 3 middle), bits 2-3 horizontal (4 left, 8 right, 12 center)
    /**
     * Indexes into XmlCanvas's rowDefs and colDefs, with 0 the first track.
     */
    int row = 0;
    int column = 0;
    int rowSpan = 1;
    int columnSpan = 1;
    int hidden = 0;        // 1: not drawn
    RectF bounds = null;   // box drawn by the measuring pass
    int bottom = 0;        // bottom edge drawn by the output pass
}
