package it.custom.powertool.api.android.printerio;

/**
 * A face's family name and style, as FontNameReader reads them from the font's name table.
 */
class FontInfo {
    String name;
    boolean bold;
    boolean italic;

    FontInfo(String family, String subfamily) {
        this.name = family;
        // Matching is by substring and case-sensitive: "BoldOblique" sets both flags, "bold" sets
        // neither.
        this.bold = subfamily.contains("Bold");
        this.italic = subfamily.contains("Italic") || subfamily.contains("Oblique");
    }
}
