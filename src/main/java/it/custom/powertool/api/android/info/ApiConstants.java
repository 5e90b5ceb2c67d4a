package it.custom.powertool.api.android.info;

public class ApiConstants {
	
	/**
	 * The version string returned by CustomXmlAndroidAPI.GetAPIVersion.
	 */
	public static final String VERSION = "1.21";
	static final String PRODUCT_CODE = "01SW0000000219"; 
	
	public ApiConstants() {
		
	}

}
