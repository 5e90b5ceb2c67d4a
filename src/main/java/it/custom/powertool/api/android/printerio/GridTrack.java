package it.custom.powertool.api.android.printerio;

/**
 * A row or column of the label grid.
 */
class GridTrack {
    int sizeType = 0; // 0 fixed, 1 Auto (fits its items), 2 weighted share of the free space
    int size = 0;     // pixels, or the weight for sizeType 2
    /**
     * Set at layout time; in the test grid, column 2 starts at 100 + 30 = 130.
     */
    int start = 0;    // pixels from the canvas origin
}
