package it.custom.powertool.api.android.info;

public class ApiConstants {
	
	/**
	 * Matches the version string returned by CustomXmlAndroidAPI.GetAPIVersion, so the two must be
	 * changed together.
	 */
	public static final String VERSION = "1.21";
	static final String PRODUCT_CODE = "01SW0000000219"; 
	
	public ApiConstants() {
		
	}

}
