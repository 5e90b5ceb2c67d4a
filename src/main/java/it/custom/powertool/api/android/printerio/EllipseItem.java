/*
 * Ellipse item, kind 5: outline thickness and solid or dashed style.
 */
package it.custom.powertool.api.android.printerio;

class EllipseItem extends CanvasItem {
    int thickness = 0;
    int style = 0; // 0 solid, 1 dashed

    EllipseItem() {
        kind = 5;
    }
}
