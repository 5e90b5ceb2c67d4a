package it.custom.powertool.api.android.printerio;

/**
 * A key and its value: a queued "id.tag" update, a %tag% replacement or a param file entry.
 */
class ParamEntry {
    String key;
    /**
     * For a %tag% key, this text replaces the placeholder, e.g. "name" becomes "World".
     */
    String value;

    ParamEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
