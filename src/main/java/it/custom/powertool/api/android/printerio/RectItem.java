/*
 * Rectangle item, kind 4: outline thickness, solid or dashed style, radius.
 */
package it.custom.powertool.api.android.printerio;

class RectItem extends CanvasItem {
    int thickness = 0;
    int style = 0;  // 0 solid, 1 dashed
    int radius = 0;

    RectItem() {
        kind = 4;
    }
}
