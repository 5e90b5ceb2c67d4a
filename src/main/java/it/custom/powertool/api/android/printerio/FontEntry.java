package it.custom.powertool.api.android.printerio;

import android.graphics.Typeface;

/**
 * A font loaded from the fonts folder beside the template.
 */
class FontEntry {
    /**
     * The faces of one family share this name and differ only in bold and italic.
     */
    String name;
    Typeface typeface;
    boolean bold;
    boolean italic;

    FontEntry(String name, Typeface typeface, boolean bold, boolean italic) {
        this.name = name;
        this.typeface = typeface;
        this.bold = bold;
        this.italic = italic;
    }
}
