/*
 * Line item, kind 6: its length, thickness and solid or dashed style.
 */
package it.custom.powertool.api.android.printerio;

class LineItem extends CanvasItem {
    int thickness = 0;
    int style = 0; // 0 solid, 1 dashed
    int length = 0;

    LineItem() {
        kind = 6;
    }
}
