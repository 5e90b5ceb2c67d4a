package it.custom.powertool.api.android.printerio;

import java.util.List;

/**
 * The label itself: its size, margins (x, y, rightMargin, bottomMargin), grid and items.
 */
public class XmlCanvas extends CanvasItem {
    /**
     * Converts points and millimetres to pixels; at 96 dpi the 2 mm auto-height pad is 8 px.
     */
    int dpi = 96;
    int textAntiAliasMode = 2;  // text anti-aliasing: 0 off, 1 on, 2 as each item says
    int shapeAntiAliasMode = 0; // shape anti-aliasing: 1 on, otherwise off
    int rowCount = 0;
    int colCount = 0;
    GridTrack[] rowDefs = null;
    GridTrack[] colDefs = null;
    List<CanvasItem> items = null;
}
