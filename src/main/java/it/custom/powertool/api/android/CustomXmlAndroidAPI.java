/*
 * Wraps a CustomXmlParser in a public facade that loads an XML template, sets and reads its tags,
 * and renders it to a printer or a preview file through XmlRenderer. SetXmlFileName must be called
 * first, because it creates the parser. Every parser-backed method throws CustomXmlException code
 * 5 while no parser exists, including after Dispose. Printing, previewing and validation each
 * parse the canvas again into a one-element array, and throw code 6 if parsing fails or yields no
 * page.
 */
package it.custom.powertool.api.android;

import android.content.Context;

import it.custom.powertool.api.android.info.ApiConstants;
import it.custom.powertool.api.android.printerio.CustomXmlParser;
import it.custom.powertool.api.android.printerio.XmlCanvas;
import it.custom.powertool.api.android.printerio.XmlRenderer;
import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.CustomPrinter;

import java.io.File;
import java.util.List;

public class CustomXmlAndroidAPI {

	private static final String apiVersion = ApiConstants.VERSION;
	/**
	 * Null until SetXmlFileName succeeds, and null again after Dispose.
	 */
	private CustomXmlParser xmlParser = null;
	/**
	 * Passed to XmlRenderer for printing and previewing.
	 */
	private android.content.Context context = null;
	
	/**
	 * Create an instance of this class.
	 * 
	 * @param appContext
	 *            The view or parent application or service context
	 * @see Context
	 */
	public CustomXmlAndroidAPI(android.content.Context appContext) {
		context = appContext;
	}
	
	/**
	 * Return the version of this API.
	 * 
	 * @return The API version string.
	 */
	public String GetAPIVersion() {
	    	return apiVersion;
	}
	
	/**
	 * Always returns null.
	 * 
	 * @return null
	 */
	private String[] getNoStrings() {
		return null;
	}
	
	public String GetXmlParsingErrors() throws CustomXmlException {
		String retErrors = "";
		
		if (xmlParser == null)
			throw new CustomXmlException(5L);
		
		// The parser returns the page through this one-element array; a nonzero code and a null
		// page both count as a parse failure.
		XmlCanvas[] pages = new XmlCanvas[1];
		int ret = xmlParser.parseCanvas(pages);
 		if (ret != 0 || pages[0] == null) {
 			pages[0] = null;
 			throw new CustomXmlException(6L);
 		}

 		String[] errors = new String[1];
 		// On a nonzero result the text left in errors[0] is returned, which can be null if the
 		// parser did not set it. On zero the empty string is returned.
 		ret = xmlParser.validateCanvas(pages[0], errors);
 		if (ret != 0) {
 			retErrors = errors[0];
 		}

 		pages[0] = null;
 		
 		return retErrors;
	}
	
	
	/**
	 * Set the XML file to parse.
	 * 
	 * @throws CustomXmlException if the file does not exist
	 */
	public int SetXmlFileName(String filename) throws CustomXmlException {
		// Only existence is checked here; the path then goes to a new parser that replaces any
		// previous one.
		File f = new File(filename);
		
		// check if file exist
		if (!f.exists())
			throw new CustomXmlException(2L);
			
		this.xmlParser = new CustomXmlParser(filename);
		
		return 0;
	}

	
	public int SetXmlObjectTag(String tag, String value) throws CustomXmlException {
		if (xmlParser == null)
			throw new CustomXmlException(5L);

		// Both flags are false here. setTagAndValidate makes the same call with the first flag
		// true, and it also requires the parser to be enabled.
		int ret = xmlParser.queueValue(tag, value, false, false);
		if (ret != 0) {
			// Every nonzero parser code becomes -1, so the caller cannot tell which failure
			// occurred.
			return -1;
		}

		return 0;
	}

	
	private int setTagRaw(String key, String value) throws CustomXmlException {
		if (xmlParser == null)
			throw new CustomXmlException(5L);
		
		xmlParser.addReplacement(key, value);
		
		return 0;
	}

	
	private int setTagAndValidate(String key, String value) throws CustomXmlException {
		if (xmlParser == null)
			throw new CustomXmlException(5L);

		if (!xmlParser.isEnabled())
			throw new CustomXmlException(8L);

		int ret = xmlParser.queueValue(key, value, true, false);
		if (ret != 0) {
			return -1;
		}

		return 0;
	}

	
	public String GetXmlObjectTag(String tag) throws CustomXmlException {
		String retVal = null;
		String[] valueStr = new String[1];
		valueStr[0] = null;

		if (xmlParser == null)
			throw new CustomXmlException(5L);

		// A nonzero code returns null instead of throwing, so a null result does not tell a
		// failure apart from a tag the parser left unset.
		int ret = xmlParser.readValue(tag, valueStr, 10, false);
		if (ret != 0) {
			return retVal;
		}
		retVal = valueStr[0];

		return retVal;
	}
	
	
	private String getTagRaw(String key) throws CustomXmlException {
		String retVal = null;
		String[] valueStr = new String[1];
		valueStr[0] = null;

		if (xmlParser == null)
			throw new CustomXmlException(5L);

		if (!xmlParser.isEnabled())
			throw new CustomXmlException(8L);

		// Same read as GetXmlObjectTag, but with the last flag true, and only allowed while the
		// parser is enabled.
		int ret = xmlParser.readValue(key, valueStr, 10, true);
		if (ret != 0) {
			return retVal;
		}
		retVal = valueStr[0];

		return retVal;
	}

	
	private void closeParser() throws CustomXmlException {
		if (xmlParser == null)
			throw new CustomXmlException(5L);

		xmlParser.setEnabled();
		return;
	}

	
	public int SetXmlObjectFromParamFile(String xmlParameterFileName) throws CustomXmlException {
		int ret = 0;
		File f = new File(xmlParameterFileName);

		// check if file exist
		if (!f.exists())
			throw new CustomXmlException(2L);

		// The parser check follows the existence check, so a missing parameter file reports code 2
		// even when no template has been set.
		if (xmlParser == null)
			throw new CustomXmlException(5L);  

		ret = xmlParser.loadParamFile(xmlParameterFileName);
		
		return (ret == 0 ? 0 : -1);
	}
	
	
	public List<CustomXmlDictionaryItem> GetXmlTagValListFromParamFile(String xmlParameterFileName) throws CustomXmlException {

		List<CustomXmlDictionaryItem> arrKeys = null;

		File f = new File(xmlParameterFileName);

		// check if file exist
		if (!f.exists())
			throw new CustomXmlException(2L);

		if (xmlParser == null)
			throw new CustomXmlException(5L);  

		arrKeys = xmlParser.loadParams(xmlParameterFileName);
		
		return arrKeys;
	}


	public void PrintXml(CustomPrinter prnDevice) throws CustomException, CustomXmlException {
		if (xmlParser == null)
			throw new CustomXmlException(5L);

		// The printer check follows the parser check, so when neither is set, code 5 is thrown.
		if (prnDevice == null)
			throw new CustomXmlException(3L);

		XmlCanvas[] pages = new XmlCanvas[1];
		int ret = xmlParser.parseCanvas(pages);
		if (ret != 0 || pages[0] == null) {
			pages[0] = null;
			throw new CustomXmlException(6L);
		}

		// Rendering failures reach the caller as CustomException from the renderer.
		XmlRenderer.print(context, pages[0], prnDevice);

		pages[0] = null;
		
		return;
	}
	
	public void PrintXml(CustomPrinter prnDevice, int leftAlign, int widthOption, int width) throws CustomException, CustomXmlException {
		if (xmlParser == null)
			throw new CustomXmlException(5L);

		if (prnDevice == null)
			throw new CustomXmlException(3L);

		XmlCanvas[] pages = new XmlCanvas[1];
		int ret = xmlParser.parseCanvas(pages);
		if (ret != 0 || pages[0] == null) {
			pages[0] = null;
			throw new CustomXmlException(6L);
		}

		// Same flow as the one-argument overload; the alignment and width arguments go to the
		// renderer unchanged.
		XmlRenderer.print(context, pages[0], prnDevice, leftAlign, widthOption, width);

		pages[0] = null;
		
		return;
	}


	
	public void PreviewXml(String filename) throws CustomXmlException {
		if (xmlParser == null)
			throw new CustomXmlException(5L);

		XmlCanvas[] pages  = new XmlCanvas[1];
		int ret = xmlParser.parseCanvas(pages);
		if (ret != 0 || pages[0] == null) {
			pages[0] = null;
			throw new CustomXmlException(6L);
		}

		// A nonzero preview result is reported as code 7.
		if (XmlRenderer.preview(context, pages[0], filename) != 0)
			throw new CustomXmlException(7L);

		pages[0] = null;

		return;
	}

	/**
	 * Return true if font is bold
	 * @param fontname Font Name
	 * @return True or false
	 * @throws CustomXmlException 
	 */
	public boolean GetXmlFontPropertyBold(String fontname)
			throws CustomXmlException {
		boolean[] bold, italic;
		bold = new boolean[1];
		italic = new boolean[1];

		if (xmlParser == null)
			throw new CustomXmlException(5L);

		// getFontFlags fills both flags in one call. This method returns only bold, and
		// GetXmlFontPropertyItalic repeats the lookup to get italic.
		int ret = xmlParser.getFontFlags(fontname, bold, italic);
		// A nonzero lookup code throws code 10 instead of returning false.
		if (ret != 0) {
			throw new CustomXmlException(10L);
		}

		return bold[0];
	}


	/**
	 * Return true if font is italic
	 * @param fontname Font Name
	 * @return True or false
	 * @throws CustomXmlException 
	 */
	public boolean GetXmlFontPropertyItalic(String fontname)
			throws CustomXmlException {
		boolean[] bold, italic;
		bold = new boolean[1];
		italic = new boolean[1];

		if (xmlParser == null)
			throw new CustomXmlException(5L);

		int ret = xmlParser.getFontFlags(fontname, bold, italic);
		if (ret != 0) {
			throw new CustomXmlException(10L);
		}

		return italic[0];
	}


	public void Dispose() {
		// Only drops the parser reference. Afterwards every parser-backed call throws code 5 until
		// SetXmlFileName is called again.
		xmlParser = null;
	}
}
