/*
 * Text item, kind 2: its string, font name, size in points, bold and italic, and LabelCanvas
 * flags.
 */
package it.custom.powertool.api.android.printerio;

class TextItem extends CanvasItem {
    String text = "";
    String fontName = "";
    int fontSize = 0; // points
    boolean bold = false;
    boolean italic = false;
    int flags = 0;    // LabelCanvas alignment and wrapping flags
    boolean defaultAntiAlias = true;

    TextItem() {
        kind = 2;
    }
}
