package it.custom.powertool.api.android;

/**
 * Thrown by CustomXmlAndroidAPI; the code tells the failure (2 missing file, 3 no printer,
 * 5 no XML file set, 6 parse failure, 7 render failure, 8 parser not enabled,
 * 10 unknown font).
 */
public class CustomXmlException extends Exception {

	private final long code;

	/**
	 * The message carries only the number, so callers branch on getCode(), not on the text.
	 */
	public CustomXmlException(long code) {
		super("CustomXml error " + code);
		this.code = code;
	}

	public long getCode() {
		return code;
	}
}
