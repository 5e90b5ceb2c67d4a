package it.custom.powertool.api.android;

/**
 * One "id.tag" key and its value, as read from a param file.
 */
public class CustomXmlDictionaryItem {

	/**
	 * The key is "id.tag"; an empty element such as <x/> gives the value "".
	 */
	private final String key;
	private final String value;

	public CustomXmlDictionaryItem(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
