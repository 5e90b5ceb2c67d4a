/*
 * Turns an XML label template into an in-memory canvas of positioned items (images, text,
 * barcodes, rectangles, ellipses, lines), and reads or overrides single template values by
 * "id.tag" keys. The template is read line by line with "%key%" placeholder replacements applied.
 * The text is parsed to a DOM, and queued value updates are applied to that DOM before any lookup
 * or canvas build. A static list of fonts, filled from a "fonts" folder beside the template, backs
 * font matching and validation. The usual order is: construct, optionally load parameters or queue
 * values, then parseCanvas and validateCanvas.
 */
package it.custom.powertool.api.android.printerio;

import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;

import it.custom.powertool.api.android.CustomXmlDictionaryItem;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CustomXmlParser 
{
    /**
     * Name of the root folder under external storage, used by ensureStorageDirs, getRootDirPath
     * and getMediaDirPath to build absolute paths.
     */
    public final static String  storageDirName = "CustomXml";
    /**
     * Folder name that loadFonts passes through resolvePath, so it is looked up beside the
     * template file rather than under external storage.
     */
    public final static String  fontsDirName = "fonts";
    public final static String   xmlDirName = "CustomXml";

    /**
     * Integer status codes returned by most methods here; callers compare against these rather
     * than treating the value as a boolean.
     */
    public final static int   failure           = -1;
    public final static int   success           = 0;

    /**
     * Regex for splitting "id.tag" keys; the backslash is needed because an unescaped "." in
     * String.split matches any character and would split on every character.
     */
    public final String       dotRegex          = "\\.";
    /**
     * Literal separator used to rebuild "id.tag" keys from parameter-file elements.
     */
    public final String       dot               = ".";
    
    /**
     * Path of the template XML; its folder is the base for relative paths in resolvePath and for
     * the fonts folder.
     */
    private String            filePath = "";
    /**
     * Template text after "%key%" replacements but before queued updates; an empty string forces
     * lookupValue to reload from disk.
     */
    private String            xmlCache = "";
    /**
     * Set false whenever a replacement or update is queued, so the next lookup re-reads the file;
     * set true only after a successful reload in lookupValue.
     */
    private boolean           cacheValid = false;
    
    /**
     * Placeholder/value pairs applied in insertion order to each line in readXmlText; keys are
     * stored already wrapped in percent signs.
     */
    private List<ParamEntry>  replacements;
    /**
     * Queued "id.tag" value overrides, replayed in order onto every freshly parsed DOM by
     * applyUpdates, so a later entry for the same key wins.
     */
    private List<ParamEntry>  updates;
    /**
     * Shared by every instance and read by the static findFont; each constructor replaces it, so
     * matching always uses the fonts found beside the most recently constructed parser's template.
     */
    private static List<FontEntry>  loadedFonts = null;
    /**
     * Only setEnabled changes it, and only to true; queueValue checks it before trying to resolve
     * "link" keys against the template.
     */
    private boolean           enabled = false;
    
    /**
     * Stores the template path, starts with an empty cache and empty queues, then scans the fonts
     * folder so font lookups work right after construction.
     */
    public CustomXmlParser(String filePath)
    {
        this.filePath = filePath;
        xmlCache = "";
        cacheValid = false;
        replacements = new ArrayList<ParamEntry>();
        updates = new ArrayList<ParamEntry>();
        // Assigning a new list here discards fonts loaded by any earlier instance before loadFonts
        // fills it again.
        loadedFonts = new ArrayList<FontEntry>();
        loadFonts();
    }   // CustomXmlParser()
    
    public boolean isEnabled()
    {
        return this.enabled;
    }   // isEnabled()
    
    /**
     * Turns on link resolution in queueValue; there is no matching call to turn it off.
     */
    public void setEnabled()
    {
        enabled = true;
    }   // setEnabled()
    
    /**
     * Creates the root folder and, if that succeeded, a "Media" subfolder. The returned flag
     * reports only the root: true when it already existed or mkdir succeeded. The Media mkdir
     * result is not checked, so true does not guarantee Media exists.
     */
    public static boolean ensureStorageDirs()
    {
        boolean success = true;
        File dir = new File(Environment.getExternalStorageDirectory() +"/"+ storageDirName);
        if (!dir.exists()) {
            success = dir.mkdir();
        }
        // Media is attempted only under a root that is known to exist, since mkdir does not create
        // missing parents.
        if (success)
        {
            dir = new File(Environment.getExternalStorageDirectory() +"/"+ storageDirName + "/"+ "Media");
            if (!dir.exists()) {
                dir.mkdir();
            }
        }
        return success;
    }   // ensureStorageDirs()
    
    public static String getRootDirPath()
    {
        // Plain string concatenation; File.toString of the storage directory supplies the prefix,
        // and no check is made that the folder exists.
        return Environment.getExternalStorageDirectory() + "/" + storageDirName;
    }   // getRootDirPath()
    
    public static String getMediaDirPath()
    {
        return Environment.getExternalStorageDirectory() + "/" + storageDirName + "/" + "Media";
    }   // getMediaDirPath()
    
    /**
     * Scans each file in the fonts folder beside the template. Files that Typeface cannot load or
     * whose names FontNameReader cannot read are skipped. For the rest, one or more FontEntry
     * records are appended to the shared loadedFonts list. A missing or non-directory folder
     * leaves the list empty.
     */
    void loadFonts()
    {
        String extDir = null;
        FontNameReader freader = null;
        int index = 0;
        
        // With a template at "/sdcard/CustomXml/label.xml" this resolves to
        // "/sdcard/CustomXml/fonts"; if filePath has no separator, it stays the bare name "fonts".
        extDir = this.resolvePath(CustomXmlParser.fontsDirName);
        freader = new FontNameReader();
        
        File rootDir = new File(extDir);
        if ((rootDir.exists()) && (rootDir.isDirectory()))
        {
            File[] files = rootDir.listFiles();
            index = 0;
            while (index < files.length)
            {
            	File fontFile = files[index];
            	
            	String fontFilePath = fontFile.getAbsolutePath();
            	
            	// createFromFile may either throw or return null for unreadable input; both cases
            	// are handled and lead to the file being skipped.
            	Typeface typeface = null;
            	try
            	{
            		typeface = Typeface.createFromFile(fontFilePath);
            	}
            	catch (RuntimeException rex)
            	{   // not readable as a font
            	}
            	// The index must advance before continue, because this is a while loop and would
            	// otherwise retry the same file forever.
            	if (typeface == null)
            	{   // invalid font file
            		index++;
                    continue;
            	}
            	
            	// Name records for the file; their count decides below whether the file is treated
            	// as one face or as a family of named variants.
            	List<FontInfo> fontInfo = freader.readFontNames(fontFilePath);
            	// Style flags reported by the loaded Typeface, used only when the file yields a
            	// single name record.
            	boolean typefaceBold = typeface.isBold();
           		boolean typefaceItalic = typeface.isItalic();
           		if ((fontInfo != null) && (fontInfo.size() > 0))
           		{
           			// With several name records, each becomes its own entry with the bold and
           			// italic flags from its record, all sharing the one Typeface object loaded
           			// above.
           			if (fontInfo.size() > 1)
           			{   // build the whole family (also bold, italic, ...)
           				for (int j = 0; j < fontInfo.size(); j++)
           				{
           					String name = fontInfo.get(j).name;
           					FontEntry newentry = new FontEntry(name, typeface, fontInfo.get(j).bold, fontInfo.get(j).italic);
           					this.loadedFonts.add(newentry);
           				}
           			}
           			else
           			{   // only use the typeface object
           				// A single name record takes its style from the Typeface itself rather
           				// than from the record.
           				String fontname = fontInfo.get(0).name;
           				FontEntry newentry = new FontEntry(fontname, typeface, typefaceBold, typefaceItalic);
           				this.loadedFonts.add(newentry);
           			}
           		}
           		else
           		{
           		   // This font cannot be used
           		   index++;
                   // A null or empty name list means the font cannot be matched by name, so it is
                   // not added.
                   continue;
            	}
        		   
            	index++;
            	continue;
            }
        }
        
        return;
    }   // loadFonts()
    
    /**
     * Returns the loaded font whose name contains fontname and whose style best matches. Each
     * candidate is scored 2 for matching italic plus 1 for matching bold, so italic weighs more.
     * Returns null when no name matches. It reads the static list, so a parser must have been
     * constructed first or the list is still null.
     */
    public static FontEntry findFont(String fontname, boolean bold, boolean italic)
    {
        FontEntry bestMatch     = null;
        int        currentMatch = 0;
        int        index        = 0;
        
        index = 0;
        // Example: asking for bold=true, italic=false over A(false,false), B(true,true) and
        // C(true,false) scores A=2, B=1, C=3, so C is returned.
        while (index < loadedFonts.size())
        {
        	// Substring and case-sensitive matching: "Arial" also matches an entry named "Arial
        	// Black", and an empty fontname matches every entry.
        	if (loadedFonts.get(index).name.contains(fontname))
            {
        		int res = 0;
        		if (italic == loadedFonts.get(index).italic)
        		{   // also match italic property
        			res |= 2;
        		}
        		if (bold == loadedFonts.get(index).bold)
        		{   // also match bold property
        			res |= 1;
        		}
        		if (bestMatch == null)
        		{
        			bestMatch = loadedFonts.get(index);
        			currentMatch = res;
        		}
        		else
        		{
        			// Strictly greater keeps the earliest entry among equal scores, so the folder
        			// listing order breaks ties.
        			if (res > currentMatch)
        			{   // this one is better
        				bestMatch = loadedFonts.get(index);
            			currentMatch = res;
        			}
        		}
            }
        	
        	index++;
        	continue;
        }
        return bestMatch;
    }   // findFont()
    
    /**
     * Turns a path from the template into one relative to the template's folder. A bare filename
     * goes next to the template. An input with a drive colon or a leading slash is kept as is. Any
     * other relative path is appended after converting its separators to the template's style.
     */
    String resolvePath(String input)
    {
        int    index       = 0;
        String rootDirPath = null;
        String resPath     = null;
        String separator   = null;
        
        // Forward slash wins when filePath contains both kinds; if it contains neither, the
        // template has no folder part and the input is returned unchanged.
        if (this.filePath.contains("/"))
        {
            separator = "/";
        }
        else if (this.filePath.contains("\\"))
        {
            separator = "\\";
        }
        else
        {
            return input;
        }

        // lastIndexOf cannot return -1 here because the separator was just found in filePath, so
        // this guard is never taken.
        index = this.filePath.lastIndexOf(separator);
        if (index == -1)
        {   // should never happen
            return input;
        }
        
        // Folder part without the trailing separator: "/sdcard/CustomXml/label.xml" gives
        // "/sdcard/CustomXml".
        rootDirPath = this.filePath.substring(0, index);
        
        // Example: input "logo.bmp" with the folder above yields "/sdcard/CustomXml/logo.bmp".
        if ( (!input.contains("\\")) && (!input.contains("/")) )
        {   // resolve to the path where the xml file resides
            // add filename to path
            resPath = rootDirPath + separator + input;
        }
        else if ((input.contains(":\\")) || (input.contains(":/")) || (input.startsWith("\\") || (input.startsWith("/"))))
        {   // full path
            // Inputs like "C:\img.bmp", "C:/img.bmp", "/data/img.bmp" or "\img.bmp" count as
            // absolute and skip resolution.
            resPath = input;
        }
        else
        {
            // local resolution according to specified path
            String tmp = null;
            // Example: input "img\\logo.bmp" under a "/"-style template becomes "img/logo.bmp" and
            // then "/sdcard/CustomXml/img/logo.bmp".
            if (separator.equals("/"))
            {
                tmp = input.replace("\\", separator);
            }
            else
            {
                tmp = input.replace("/", separator);
            }
            
            resPath = rootDirPath + separator + tmp;
        }
        
        return resPath;
    }   // resolvePath()
    
    /**
     * Wraps the key in percent signs so readXmlText replaces "%key%" text in the template. Adding
     * the same key twice keeps both entries, and the first one added replaces the text first. The
     * cache is invalidated so the next lookup re-reads the file with the new replacement.
     */
    public void addReplacement(String key, String value)
    {
        String placeholder = "%" + key + "%";
        ParamEntry replacement = new ParamEntry(placeholder, value);
        replacements.add(replacement);
        cacheValid = false;
    }   // addReplacement()
    
    /**
     * Records a value for a key. A key without a dot becomes a "%key%" replacement. A two-part key
     * becomes an update. With add set, the key is first resolved through a "link" attribute: key
     * "t1.name" may become "t1.text". If resolution fails, the original key is queued only when
     * force is set. Returns failure for keys with three or more parts, or when add is set without
     * a resolved key and without force.
     */
    public int queueValue(String key, String value, boolean add, boolean force)
    {
        ParamEntry newEntry = null;
        int        result   = success;
        String[]   newKey   = null;
        // String.split drops trailing empty pieces, so "a." yields one part and is treated below
        // as an ad-hoc replacement "%a.%", while "a.b.c" yields three parts and fails.
        String[]   tmpSplit = key.split(dotRegex);
        
        if (tmpSplit.length != 2)
        {
            // Single-part keys never reach the updates list; they act on raw template text before
            // parsing, not on the DOM.
            if (tmpSplit.length == 1)
            {   // ad-hoc replacement
                this.addReplacement(key, value);
                cacheValid = false;
                return result;
            }
        
            // Keys with three or more dot-separated parts are rejected without queuing anything.
            return failure;
        }
        
        // In add mode the result starts as failure, so without enabled and without force nothing
        // is queued and failure is returned.
        if (add)
        {   // check key
            newKey = new String[1];
            newKey[0] = "";
            result = failure;
            
            // Resolution needs the template, so it is only attempted after setEnabled; before
            // that, only force can queue an add.
            if (this.enabled)
            {   // to update a value, the target must exist
                // Passing add as loadXml selects link-attribute lookup in lookupValue, and newKey
                // receives the element's real "id.tag" key.
                result = readValueAt(key, null, 0, add, newKey);
            }
            if (result == success)
            {
                // Queuing under the resolved tag name lets applyUpdates find the element by tag,
                // which it cannot do by link name.
                key = newKey[0];
                newEntry = new ParamEntry(key, value);
                updates.add(newEntry);
            }
            else
            {
                // Force queues under the unresolved key; applyUpdates will then create a new child
                // element named after that key's tag part if none exists.
                if (force)
                {
                    newEntry = new ParamEntry(key, value);
                    updates.add(newEntry);
                    result = success;
                }
            }
        }
        else
        {
            // Plain mode queues the key as given without checking the template, and the result
            // stays success.
            newEntry = new ParamEntry(key, value);
            updates.add(newEntry);
        }
        // Invalidating after any queue change makes the next lookup reload the file.
        cacheValid = false;
        
        return result;
    }   // queueValue()
    
    /**
     * Public wrapper over readValueAt that discards the resolved key. Pass loadXml=false to look a
     * tag up by name, or true to look it up by link attribute. The value lands in value[0] only on
     * success.
     */
    public int readValue(String key, String[] value, int maxLen, boolean loadXml)
    {
        String[] keyPtr = null;
        keyPtr = new String[1];
        keyPtr[0] = "";
        
        return this.readValueAt(key, value, maxLen, loadXml, keyPtr);
    }   // readValue()
    
    /**
     * Validates that the key has exactly two parts, then delegates to lookupValue. It reloads the
     * template whenever the cache is marked stale. keyPtr[0] always ends up written: the resolved
     * "id.tag" in link mode on success, otherwise an empty string.
     */
    int readValueAt(String key, String[] value, int maxLen, boolean loadXml, String[] keyPtr)
    {
        int             result = success;
        String[]        valPtr = null;
        String[]        kPtr   = null;
        String[]        tmpSplit = key.split(dotRegex);

        kPtr = new String[1];
        kPtr[0] = "";
        
        // Early failure still clears keyPtr[0], so callers never see a stale key.
        if (tmpSplit.length != 2)
        {
            keyPtr[0] = kPtr[0];
            return failure;
        }
        
        valPtr = new String[1];
        valPtr[0] = "";
        // Passing !cacheValid makes lookupValue re-read the file whenever a replacement or update
        // was queued since the last load.
        result = this.lookupValue(key, valPtr, kPtr, loadXml, !cacheValid);
        if (result == success)
        {
            if (value != null)
            {
                // value may be null, as queueValue passes; the result and the resolved key are
                // still reported.
                value[0] = valPtr[0];
            }
        }
        
        keyPtr[0] = kPtr[0];
        
        return result;
    }   // readValueAt()

    /**
     * Parses template text into a DOM, encoding it as UTF-8 bytes first. Returns null on any
     * parser setup, syntax or I/O error, so callers only need a null check.
     */
    public Document parseXmlString(String xmlString)
    {
        Document  xmlDoc  = null;
        DocumentBuilderFactory docFactory = null;
        DocumentBuilder docBuilder = null;

        // Create a new factory to create parsers
        docFactory = DocumentBuilderFactory.newInstance() ;

        // Coalescing merges CDATA into adjacent text nodes, so an element holding CDATA presents
        // one text child, which the "exactly one text child" checks throughout this class require.
        docFactory.setCoalescing(true);
        
        // Use the factory to create a document parser
        try
        {
            docBuilder = docFactory.newDocumentBuilder() ;
            // The string is re-encoded as UTF-8, so a declared encoding in the XML header should
            // be UTF-8 to be read consistently.
            xmlDoc = docBuilder.parse(new ByteArrayInputStream(xmlString.getBytes("UTF8")));
        }
        catch(ParserConfigurationException ex)
        {
            return null;
        }
        catch(SAXException saxEx)
        {
            return null;
        }
        catch(IOException ioEx)
        {
            return null;
        }
        
        return xmlDoc;
    }   // parseXmlString()
    
    /**
     * Same setup as parseXmlString but reads directly from a file, so template replacements are
     * not applied; used for parameter files. Errors yield null.
     */
    public Document parseXmlFile(File xmlFile)
    {
        Document  xmlDoc = null;
        DocumentBuilderFactory docFactory = null;
        DocumentBuilder docBuilder = null;

        // Create a new factory to create parsers
        docFactory = DocumentBuilderFactory.newInstance() ;

        docFactory.setCoalescing(true);
        
        // Use the factory to create a document parser
        try
        {
            docBuilder = docFactory.newDocumentBuilder() ;
            xmlDoc = docBuilder.parse(xmlFile);
        }
        catch(ParserConfigurationException ex)
        {
            return null;
        }
        catch(SAXException saxEx)
        {
            return null;
        }
        catch(IOException ioEx)
        {
            return null;
        }
        
        return xmlDoc;
    }   // parseXmlFile()
    
    /**
     * Finds the element whose id attribute equals the key's first part, then reads a value under
     * it. The second part is matched as a tag name when loadXml is false, or as a "link" attribute
     * value when true. The value is the element's single text child, or "" for an element with no
     * children. Elements with any other content return failure. The template is re-parsed and
     * updates re-applied on every call.
     */
    int lookupValue(String key, String[] value, String[] keyPtr, boolean loadXml, boolean loadTemplateFile)
    {
        int          result         = failure;
        String[]     tmpSplit		= null;
        String       keyFragment	= null;
        String       elementId	    = null;
        Document     xmlDoc 		= null;
        Element      xmlElement	    = null;
        NodeList     nodes 		= null;
        Node         node			= null;
        
        // An empty cache, whether never loaded, from a missing file or from a read error, forces a
        // reload regardless of the caller's flag.
        if (this.xmlCache.length() == 0)
        {
        	loadTemplateFile = true;
        }
        
        tmpSplit = key.split(dotRegex);
        // Both parts must be non-empty: ".tag" or "id." fail here even though split produced two
        // parts for the first.
        if ((tmpSplit.length != 2) || (tmpSplit[0].length() <= 0) || (tmpSplit[1].length() <= 0))
        {
            return failure;
        }

        keyFragment = tmpSplit[1];
        elementId = tmpSplit[0];

        // XML file read
        if (loadTemplateFile)
        {
        	// The cache stores text with replacements applied but without updates, so updates are
        	// replayed on each parse instead of being baked in.
        	this.xmlCache = this.readXmlText();
            
            // XML-string parse
            xmlDoc = this.parseXmlString(this.xmlCache);
            if (xmlDoc == null)
            { 
                return failure;
            }
            
            // Updates are applied before the search, so a queued value is what lookups return, not
            // the template's original text.
            applyUpdates(xmlDoc);
            
            // Populate cache
            this.cacheValid = true;
        }
        else
        {
        	// The cached text is parsed again on every call; the DOM itself is never kept between
        	// calls.
        	xmlDoc = this.parseXmlString(this.xmlCache);
            if (xmlDoc == null)
            { 
                return failure;
            }
            
            applyUpdates(xmlDoc);
        }
        
        xmlElement = xmlDoc.getDocumentElement();
        if (xmlElement == null)
        {
            return result;
        }
        
        // The id search looks at direct children first and then descends only into elements
        // carrying a class attribute.
        node = findNodeById(xmlElement, elementId);
        if ((node != null) && (node.getNodeType() == Node.ELEMENT_NODE))
        {
            xmlElement = (Element)node;
            // Cleared up front so a tag-name lookup, or a failed link lookup, reports no resolved
            // key.
            keyPtr[0] = "";
            
            if (!loadXml)
            {
            	// getElementsByTagName searches all descendants, so the first element with that
            	// tag at any depth under the id element is used.
            	nodes = xmlElement.getElementsByTagName(keyFragment);
                if (nodes.getLength() > 0)
                {
                	node = nodes.item(0);
                    if (!(node.getNodeType() == Node.ELEMENT_NODE))
                    {
                    	node = null;
                    }
                    else
                    {
	                	xmlElement = (Element)node;
	                	NodeList replNodes = node.getChildNodes();
	                	// Only an element with exactly one text child counts; mixed content such
	                	// as text plus a child element leaves result at failure.
	                	if ( (replNodes.getLength() == 1) && (replNodes.item(0).getNodeType() == Node.TEXT_NODE) )
	                	{
	                    	value[0] = replNodes.item(0).getNodeValue();
	                    	result = success;
	                	}
	                	else if (replNodes.getLength() == 0)
	                	{   // the node has no children at all; it's seen as a text value of zero-length, but success
	                    	// An empty element yields an empty string rather than failure, so
	                    	// values cleared to "" stay readable.
	                    	value[0] = "";
	                    	result = success;
	                	}
                    }
                }
            }
            else
            {
            	// Link mode matches the link attribute of an element under the id element, not its
            	// tag name.
            	node = findNodeByLink(xmlElement, keyFragment);
                if (node != null)
                {
                	if (!(node.getNodeType() == Node.ELEMENT_NODE))
                	{
                		node = null;
                	}
                	else
                	{
                    	xmlElement = (Element)node;
                    	NodeList replaceNodes = node.getChildNodes();
                    	if ( (replaceNodes.getLength() == 1) && (replaceNodes.item(0).getNodeType() == Node.TEXT_NODE) )
                    	{
                        	// The parent of the single text child is the link element itself, so
                        	// its tag name is what the resolved key uses.
                        	Element replaceNode = (Element)replaceNodes.item(0).getParentNode();
                        	
                        	String tagName = replaceNode.getTagName();
                        	keyPtr[0] = elementId+"."+tagName; // for %...% replacements
                        	
                        	value[0] = replaceNodes.item(0).getNodeValue();

                        	result = success;
                    	}
                    	else if (replaceNodes.getLength() == 0)
                    	{   // the node has no children at all; it's seen as a text value of zero-length, but success
                    		// With no children there is no text node to climb from, so the tag
                    		// comes directly from the link element.
                    		Element replaceNode = (Element)node;
                        	
                        	String tagName = replaceNode.getTagName();
                        	keyPtr[0] = elementId+"."+tagName; // for %...% replacements
                        	
                    		value[0] = "";

                    		result = success;
                    	}
                	}
                }
            }
        }

        return result;
    }   // lookupValue()
    
    /**
     * Reads the template as UTF-8 and replaces each queued "%key%" placeholder per line. Lines are
     * rejoined with "\n", so the result always ends with a newline and any CR characters are
     * removed by readLine. A missing file or any read error returns an empty string, which makes
     * callers' parsing fail.
     */
    public String readXmlText()
    {
        String xmlString	= "";
        File   xmlFile		= null;
        ParamEntry replacement = new ParamEntry("", "");
        
        xmlFile = new File(this.filePath);
        // A missing file is not an error here; the empty string is cached and the next lookup
        // tries to reload it.
        if (!xmlFile.exists())
        {
            return xmlString;
        }

        // try-with-resources closes the reader on every path, including the exception branches
        // below.
        try (BufferedReader bufr = new BufferedReader(new InputStreamReader(new FileInputStream(xmlFile), "UTF8")))
        {
        	StringBuilder  bf   = new StringBuilder();
            String         line = null;
            while ((line = bufr.readLine()) != null) 
            {
                int i = 0;
                while (i < this.replacements.size())
                {
                    replacement = this.replacements.get(i);
                    // Replacements run in insertion order on each line, so one can act on the
                    // output of an earlier one. A placeholder split across two lines is not
                    // replaced.
                    line = line.replace(replacement.key, replacement.value);
                    i++;
                    continue;
                }

                bf.append(line + "\n");
            }
            
            xmlString = bf.toString();
        } 
        catch (UnsupportedEncodingException e) 
        {
            // Every failure collapses to an empty string, so callers cannot tell an unreadable
            // file from an empty one.
            xmlString = "";
        } 
        catch (IOException e) 
        {
            xmlString = "";
        } 
        catch (Exception e)
        {
            xmlString = "";
        }
        
        return xmlString;
    }   // readXmlText()

    Node findNodeById(Element parentNode, String id)
    {
        // Thin wrapper; matches on the "id" attribute.
        return findNodeByAttribute(parentNode, "id", id);
    }	// findNodeById()
    
    Node findNodeByLink(Element parentNode, String id)
    {
        // Thin wrapper; matches on the "link" attribute.
        return findNodeByAttribute(parentNode, "link", id);
    }	// findNodeByLink()
    
    /**
     * Searches beneath parentNode for an element whose attribute key equals id. All direct
     * children are checked first; only then does it recurse, in document order, into child
     * elements that have a non-empty class attribute. The first match found is returned, or null
     * if none. Children without a class are never descended into.
     */
    Node findNodeByAttribute(Element parentNode, String key, String id)
    {
    	Node     fnode				= null;
    	Node     childNode                  = null;
        NodeList children                   = null;
        Element  elementNode 		= null;
        String   innerId			= "";
        
        // getAttribute returns "" for a missing attribute, so an empty id would match every
        // element lacking it; rejecting it up front avoids that.
        if (id.length() <= 0)
        {
            return null;
        }
        
        if (parentNode == null)
        {
            return null;
        }
        
        children = parentNode.getChildNodes();
        
        // Direct children are scanned fully before recursion, so a match at a shallower level wins
        // over a deeper one earlier in the document.
        for (int j = 0; j < children.getLength(); j++)
        {
        	childNode = children.item(j);
        
            if (childNode.getNodeType() == Node.ELEMENT_NODE)
            {
            	elementNode = (Element)childNode;
                // Missing attributes read as "", which never equals the non-empty id.
                innerId = elementNode.getAttribute(key);
                if (innerId.equals(id))
                {
                    fnode = children.item(j);
                    break;
                }
            }
        }

        if (fnode == null)
        {   // recurse into child elements that have a class
        	// Depth-first: the first class-bearing child that contains a match anywhere below it
        	// ends the search.
        	for (int k = 0; k < children.getLength(); k++)
        	{
        		childNode = children.item(k);
        		if (childNode.getNodeType() == Node.ELEMENT_NODE)
        		{
        			elementNode = (Element)childNode;
                    innerId = elementNode.getAttribute("class");
                    if (innerId.length() > 0)
                    {
	                    fnode = findNodeByAttribute(elementNode, key, id);
	                    if (fnode != null)
	                    {
	                    	break;
	                    }
                    }
        		}
        	}
        }
        
        return fnode;
    }	// findNodeByAttribute()

    /**
     * Replays every queued update onto a freshly parsed DOM. For key "id.tag" it finds the id
     * element and the first descendant with that tag. A single text child gets its value replaced,
     * and an empty element gets a text child appended. If no such tag exists, a new child element
     * is appended to the id element. Updates whose id cannot be found, or whose key has the wrong
     * shape, are skipped. Always returns success for a non-null document.
     */
    int applyUpdates(Document xmlDoc)
    {
        Element  parent     = null;
        ParamEntry update     = new ParamEntry("", "");
        String[] keySplit = null;
        String   keyName = null;
        Node     item     = null;
        NodeList nodes    = null;
        Element  node     = null;
        NodeList intNodes = null;
        Node     iNode    = null;

        if (xmlDoc == null)
        {
            return failure;
        }
        
        parent = xmlDoc.getDocumentElement();
        // Applied in queue order against the same DOM, so a later update to the same key
        // overwrites an earlier one.
        for (int i = 0; i < updates.size(); i++)
        {
            update = updates.get(i);
            
            // Keys are split again here because queueValue may have stored unresolved forced keys
            // alongside resolved ones.
            keySplit = update.key.split(dotRegex);
            if (keySplit.length != 2)
            {
                continue;
            }
            
            keyName = keySplit[1];
            // The id search starts at the document element, so the root element itself is never
            // matched by id.
            item = findNodeById(parent, keySplit[0]);
            if ((item == null) || (item.getNodeType() != Node.ELEMENT_NODE))
            {
                continue;
            }
            
            node = (Element)item;
            // Same descendant search as lookupValue, so an update and a later lookup address the
            // same element.
            nodes = node.getElementsByTagName(keyName);
            if ( (nodes.getLength() > 0) && (nodes.item(0).getNodeType() == Node.ELEMENT_NODE) )
            {
                Element tmpElem = (Element)nodes.item(0);
                intNodes = tmpElem.getChildNodes();
                // Elements with mixed content fall through both checks and are left unchanged.
                if ( (intNodes.getLength() == 1) && (intNodes.item(0).getNodeType() == Node.TEXT_NODE) )
                {
                    iNode = intNodes.item(0);
                    // add new value
                    iNode.setNodeValue(update.value);
                }
                else if (intNodes.getLength() == 0)
                {   // add new value
                    // Only reached for an element with no children at all, so the new text becomes
                    // its only child.
                    tmpElem.appendChild(xmlDoc.createTextNode(update.value));
                }
            }
            else
            {   // add new element and value
                // A missing tag is created rather than ignored, which lets forced values add
                // fields the template never had.
                Element newNode = xmlDoc.createElement(keyName);
                newNode.appendChild(xmlDoc.createTextNode(update.value));
                
                node.appendChild(newNode);
            }
        }
        
        return success;
    }   // applyUpdates()

    /**
     * Parses "a,b,c,d" into four integers and copies them to quad[0..3] only if all four parse.
     * quad is untouched on failure, so prior values survive. Example: "10,20,30,40" gives
     * {10,20,30,40}, while "10, 20,30,40" fails because parseInt does not trim spaces. quad must
     * have length of at least 4.
     */
    boolean parseQuad(String input, int[] quad)
    {
        boolean  success   = false;
        String[] splitVals = null;
        int[] tmpQuad = new int[4];
        
        // Anything other than exactly four comma-separated parts fails; split drops trailing empty
        // parts, so "1,2,3," counts as three.
        splitVals = input.split(",");
        if (splitVals.length != 4)
        {
            return success;
        }
        
        success = true;
        for (int i = 0; i < 4; i++)
        {
        	String paramVal = splitVals[i];
        	try 
    		{
    			tmpQuad[i] = Integer.parseInt(paramVal);
    			success = true;
    		}
    		catch (NumberFormatException rex)
    		{
    			success = false;
    		}
        	
            if (!success)
            {
                break;
            }
        }

        // Parsing into a temporary array first keeps a half-parsed quad from reaching the caller.
        if (success)
        {
            quad[0] = tmpQuad[0];
            quad[1] = tmpQuad[1];
            quad[2] = tmpQuad[2];
            quad[3] = tmpQuad[3];
        }
        
        return success;
    }   // parseQuad()
    
    /**
     * Resets a span to 1 when it is non-positive or would run past the last row or column. It does
     * not shrink a span to fit. Example: row 2 with rowSpan 3 on a 4-row canvas gives 3-1+2=4,
     * which is not less than 4, so rowSpan becomes 1. It relies on row and column already being
     * below the canvas counts.
     */
    void clampSpans(CanvasItem item, XmlCanvas canvas)
    {
        // The last covered index is start+span-1, and it must be strictly below the count.
        if ((item.rowSpan <= 0) || ((item.rowSpan-1+item.row) >= canvas.rowCount))
        {
            item.rowSpan = 1;
        }
        if ((item.columnSpan <= 0) || ((item.columnSpan-1+item.column) >= canvas.colCount))
        {
            item.columnSpan = 1;
        }
        
        return;
    }   // clampSpans()
    
    /**
     * Gives every column its start offset as the running sum of preceding sizes. Example: sizes
     * 100, 50, 0 give starts 0, 100, 150. Auto and weighted columns have size 0 at this stage, so
     * they add nothing to later offsets. A canvas without column definitions gets one fixed column
     * of the canvas width.
     */
    int layoutColumns(XmlCanvas canvas)
    {
        int offset = 0;
        
        // The default single column guarantees colCount is at least 1, so item column checks in
        // parseCanvas always have a valid column 0.
        if (canvas.colCount == 0)
        {
            canvas.colCount = 1;
            canvas.colDefs = new GridTrack[1];
            canvas.colDefs[0] = new GridTrack();
            canvas.colDefs[0].sizeType = 0; // fixed-length
            canvas.colDefs[0].size = canvas.width;
        }
        
        // Assumes colDefs holds colCount non-null tracks, which parseColumnDefinitions or the
        // default above provide.
        for (int i = 0; i < canvas.colCount; i++)
        {
            canvas.colDefs[i].start = offset;
            offset += canvas.colDefs[i].size;
        }
        
        return success;
    }   // layoutColumns()
    
    /**
     * Like layoutColumns but for rows, with one extra rule: a weighted row on a canvas whose
     * height is -1 is switched to auto. The switch happens before the start offset is recorded. A
     * canvas without row definitions gets one fixed row of the canvas height.
     */
    int layoutRows(XmlCanvas canvas)
    {
        int offset = 0;
        
        if (canvas.rowCount == 0)
        {
            canvas.rowCount = 1;
            canvas.rowDefs = new GridTrack[1];
            canvas.rowDefs[0] = new GridTrack();
            canvas.rowDefs[0].sizeType = 0; // fixed-length
            canvas.rowDefs[0].size = canvas.height;
        }
        for (int i = 0; i < canvas.rowCount; i++)
        {
            // A height of -1 is what applyCommonAttribute stores when the height text fails to
            // parse, so weights have no total to divide.
            if ((canvas.rowDefs[i].sizeType == 2) && (canvas.height == -1))
            {   // weighted rows need a canvas height; switch to auto
                canvas.rowDefs[i].sizeType = 1; // autosized
            }
            canvas.rowDefs[i].start = offset;
            offset += canvas.rowDefs[i].size;
        }
        
        return success;
    }   // layoutRows()
    
    /**
     * Builds one track per RowDefinition element found anywhere below the element, reading each
     * one's "height" text. "Auto" means auto with size 0, "3*" means weight 3, "120" means a fixed
     * 120. Unparseable numbers become size 0 but keep their type. Tracks with no usable height
     * become fixed with size 0.
     */
    void parseRowDefinitions(Element canvasElement, XmlCanvas canvas)
    {
        NodeList tmpNodes = null;
        NodeList childNodes = null;
        String heightStr = null;
        
        // getElementsByTagName is recursive, so RowDefinition elements nested at any depth are
        // counted too.
        tmpNodes = canvasElement.getElementsByTagName("RowDefinition");
        // The array and count are replaced outright, so a second RowDefinitions block overwrites
        // the first instead of adding to it.
        canvas.rowDefs = new GridTrack[tmpNodes.getLength()];
        canvas.rowCount = tmpNodes.getLength();
        for (int i = 0; i < tmpNodes.getLength(); i++)
        {
            canvas.rowDefs[i] = new GridTrack();
            boolean heightdef = false;
            if ( (tmpNodes.item(i).getNodeType() == Node.ELEMENT_NODE) )
            {
                Element tmpElem = (Element)tmpNodes.item(i);
                // Takes the first "height" descendant; later ones are ignored.
                NodeList heightNodes = tmpElem.getElementsByTagName("height");
                if ((heightNodes.getLength() > 0)&& (heightNodes.item(0).getNodeType() == Node.ELEMENT_NODE) )
                {
                    Element heightElem = (Element)heightNodes.item(0);
                    childNodes = heightElem.getChildNodes();
                    // Unlike most readers here, only the first child must be text; further
                    // children after it are allowed.
                    if ( (childNodes.getLength() > 0) && (childNodes.item(0).getNodeType() == Node.TEXT_NODE) )
                    {
                        heightdef = true;
                        // Trimmed before matching, so " Auto " and " 2* " are recognized, and
                        // "auto" is not because the comparison is case-sensitive.
                        heightStr = childNodes.item(0).getNodeValue().trim();
                        
                        if (heightStr.equals("Auto"))
                        {
                            canvas.rowDefs[i].sizeType = 1; // autosized
                            canvas.rowDefs[i].size = 0;
                        }
                        else if (heightStr.endsWith("*"))
                        {
                            boolean success = true;
                            int size = 0;
                            // Strips the star: "3*" becomes "3". A bare "*" becomes "", which
                            // fails to parse and gives weight 0.
                            heightStr = heightStr.substring(0, heightStr.length()-1);
                            
                    		try 
                    		{
                    			size = Integer.parseInt(heightStr);
                    			success = true;
                    		}
                    		catch (NumberFormatException rex)
                    		{
                    			success = false;
                    		}
                    		
                            canvas.rowDefs[i].sizeType = 2; // weighted
                            // A failed parse still marks the row as weighted, only with size 0.
                            canvas.rowDefs[i].size = success ? size : 0;
                        }
                        else
                        {   // fixed length
                            boolean success = true;
                            int size = 0;
                            
                    		try 
                    		{
                    			size = Integer.parseInt(heightStr);
                    			success = true;
                    		}
                    		catch (NumberFormatException rex)
                    		{
                    			success = false;
                    		}
                    		
                            canvas.rowDefs[i].sizeType = 0; // fixed-length
                            canvas.rowDefs[i].size = success ? size : 0;
                        }
                    }
                }
            }

            // Also covers a RowDefinition that is not an element node, leaving the track at the
            // fixed zero default.
            if (!heightdef)
            {
                canvas.rowDefs[i].sizeType = 0; // fixed-length
                canvas.rowDefs[i].size = 0;
            }
        }
        
        return;
    }   // parseRowDefinitions()
    
    /**
     * Column counterpart of parseRowDefinitions, reading "width" from each ColumnDefinition with
     * the same "Auto", "n*" and fixed rules. The same zero defaults apply, and the arrays are
     * replaced wholesale.
     */
    void parseColumnDefinitions(Element canvasElement, XmlCanvas canvas)
    {
        NodeList tmpNodes = null;
        NodeList childNodes = null;
        String widthStr = null;
        
        // Recursive search, as in parseRowDefinitions, so nested ColumnDefinition elements are
        // included.
        tmpNodes = canvasElement.getElementsByTagName("ColumnDefinition");
        canvas.colDefs = new GridTrack[tmpNodes.getLength()];
        canvas.colCount = tmpNodes.getLength();
        for (int i = 0; i < tmpNodes.getLength(); i++)
        {
            canvas.colDefs[i] = new GridTrack();
            boolean widthdef = false;
            if ( (tmpNodes.item(i).getNodeType() == Node.ELEMENT_NODE) )
            {
                Element tmpElem = (Element)tmpNodes.item(i);
                NodeList widthNodes = tmpElem.getElementsByTagName("width");
                if ((widthNodes.getLength() > 0)&& (widthNodes.item(0).getNodeType() == Node.ELEMENT_NODE) )
                {
                    Element widthElem = (Element)widthNodes.item(0);
                    childNodes = widthElem.getChildNodes();
                    if ( (childNodes.getLength() > 0) && (childNodes.item(0).getNodeType() == Node.TEXT_NODE) )
                    {
                        widthdef = true;
                        // Trimmed and matched case-sensitively, so only "Auto" selects auto
                        // sizing.
                        widthStr = childNodes.item(0).getNodeValue().trim();
                        
                        if (widthStr.equals("Auto"))
                        {
                            canvas.colDefs[i].sizeType = 1; // autosized
                            canvas.colDefs[i].size = 0;
                        }
                        else if (widthStr.endsWith("*"))
                        {
                            boolean success = true;
                            int size = 0;
                            // "2*" becomes "2" and then weight 2; a bare "*" becomes weight 0.
                            widthStr = widthStr.substring(0, widthStr.length()-1);
                    		try 
                    		{
                    			size = Integer.parseInt(widthStr);
                    			success = true;
                    		}
                    		catch (NumberFormatException rex)
                    		{
                    			success = false;
                    		}
                    		
                            canvas.colDefs[i].sizeType = 2; // weighted
                            canvas.colDefs[i].size = success ? size : 0;
                        }
                        else
                        {   // fixed length
                            boolean success = true;
                            int size = 0;
                            
                    		try 
                    		{
                    			size = Integer.parseInt(widthStr);
                    			success = true;
                    		}
                    		catch (NumberFormatException rex)
                    		{
                    			success = false;
                    		}
                    		
                            canvas.colDefs[i].sizeType = 0; // fixed-length
                            canvas.colDefs[i].size = success ? size : 0;
                        }
                    }
                }
            }

            // Columns lacking a width element get a fixed size of 0 and contribute nothing to
            // offsets.
            if (!widthdef)
            {
                canvas.colDefs[i].sizeType = 0; // fixed-length
                canvas.colDefs[i].size = 0;
            }
        }
        
        return;
    }   // parseColumnDefinitions()
    
    /**
     * Handles the position and size tags shared by all items and the canvas: x, y, xr, yb, width,
     * height and margin. It returns true when the tag is one of these, so callers skip their own
     * tag checks. Numbers that fail to parse become 0 for positions and -1 for width and height. A
     * bad margin changes nothing. Returns false for unknown tags and for elements whose first
     * child is not text.
     */
    boolean applyCommonAttribute(CanvasItem canvasItem, Element tmpElem)
    {
        NodeList childNodes = null;
        String content = null;
        String tagname = null;
        
        boolean handled = true;
        
        tagname = tmpElem.getTagName();
        // Search for children TEXT node
        childNodes = tmpElem.getChildNodes();
        // Only the first child must be text; "<x>5<b/></x>" still yields "5", which differs from
        // the stricter single-child rule in parseCanvas.
        if ( (childNodes.getLength() > 0) && (childNodes.item(0).getNodeType() == Node.TEXT_NODE) )
        {
            content = childNodes.item(0).getNodeValue();
        }
        else if (childNodes.getLength() == 0)
        {   // the node has no children at all; it's seen as a text value of zero-length, but success
            content = "";
        }
        else
        {
            // Returning false here lets the caller's own tag checks see the element, where the
            // content they compute will usually be null.
            return false;
        }
        
        // Because callers ask this method first, an item-specific branch for any of these tags
        // would never be reached.
        if (tagname.equals("x"))
        {
            boolean success = true;
            int value = 0;
    		try 
    		{
    			value = Integer.parseInt(content);
    			success = true;
    		}
    		catch (NumberFormatException rex)
    		{
    			success = false;
    		}
    		
    		canvasItem.x = success ? value : 0;
        }
        else if (tagname.equals("y"))
        {
            boolean success = true;
            int value = 0;
    		try 
    		{
    			value = Integer.parseInt(content);
    			success = true;
    		}
    		catch (NumberFormatException rex)
    		{
    			success = false;
    		}
    		
    		canvasItem.y = success ? value : 0;
        }
        else if (tagname.equals("xr"))
        {
            boolean success = true;
            int value = 0;
    		try 
    		{
    			value = Integer.parseInt(content);
    			success = true;
    		}
    		catch (NumberFormatException rex)
    		{
    			success = false;
    		}
    		
    		canvasItem.rightMargin = success ? value : 0;
        }
        else if (tagname.equals("yb"))
        {
            boolean success = true;
            int value = 0;
    		try 
    		{
    			value = Integer.parseInt(content);
    			success = true;
    		}
    		catch (NumberFormatException rex)
    		{
    			success = false;
    		}
    		
    		canvasItem.bottomMargin = success ? value : 0;
        }
        else if (tagname.equals("width"))
        {
            boolean success = true;
            int value = 0;
    		try 
    		{
    			value = Integer.parseInt(content);
    			success = true;
    		}
    		catch (NumberFormatException rex)
    		{
    			success = false;
    		}
    		
    		// -1 marks a width that did not parse, distinct from an explicit 0.
    		canvasItem.width = success ? value : -1;
        }
        else if (tagname.equals("height"))
        {
            boolean success = true;
            int value = 0;
    		try 
    		{
    			value = Integer.parseInt(content);
    			success = true;
    		}
    		catch (NumberFormatException rex)
    		{
    			success = false;
    		}
    		
    		canvasItem.height = success ? value : -1;
        }
        else if (tagname.equals("margin"))
        {
            // margin is shorthand for left, top, right, bottom; "10,20,30,40" sets x=10, y=20,
            // rightMargin=30 and bottomMargin=40.
            int[] quad = new int[4];
            boolean success = parseQuad(content, quad);
            
            // A malformed margin leaves all four fields as they were, including values set by
            // earlier x/y/xr/yb tags.
            if (success)
            {
                canvasItem.x = quad[0];
                canvasItem.y = quad[1];
                canvasItem.rightMargin = quad[2];
                canvasItem.bottomMargin = quad[3];
            }
        }
        else
        {
            // Unknown tags are reported as not handled so the caller can try its type-specific
            // tags.
            handled = false;
        }
        
        return handled;
    }   // applyCommonAttribute()
    
    /**
     * Reads a parameter file and returns its entries as dictionary items in file order, without
     * queuing anything. Returns null when the file is missing, unparseable or has the wrong
     * structure. Returns a possibly empty list when the structure is valid. Example: a CustomParam
     * with id "t1" holding "<text>Hi</text>" yields one item with key "t1.text" and value "Hi".
     */
    public List<CustomXmlDictionaryItem> loadParams(String fileName)
    {
        int               result = failure;
        List<CustomXmlDictionaryItem> paramList = null;
        List<ParamEntry> entries = new ArrayList<ParamEntry>();
        CustomXmlDictionaryItem newParam = null;
        int i = 0;
        
        // read parameters file and output parameters
        result = this.readParamFile(fileName, entries);
        
        // readParamFile returns only success or failure, so this is equivalent to checking for
        // success.
        if (result != failure)
        {
            paramList = new ArrayList<CustomXmlDictionaryItem>();
            i = 0;
            while (i < entries.size())
            {
                newParam = new CustomXmlDictionaryItem(entries.get(i).key, entries.get(i).value);
                
                paramList.add(newParam);
                i++;
                continue;
            }
        }
        
        // null distinguishes a failed read from a valid file with no usable parameters, which
        // gives an empty list.
        return paramList;
    }   // loadParams()
    
    public int loadParamFile(String fileName)
    {
        // A null output list makes readParamFile queue every parameter through queueValue in
        // add-and-force mode instead of collecting it.
        return this.readParamFile(fileName, null);
    }   // loadParamFile()
    
    /**
     * Parses a parameter file whose root must be CustomParams with at least one CustomParam
     * element anywhere below it. For each CustomParam with a non-empty id, every direct child
     * element with a single text child or no children yields key "id.tag" and its text. Pairs go
     * into output when given, otherwise into the update queue. Returns success once the structure
     * is valid, even if no pair was produced.
     */
    private int readParamFile(String fileName, List<ParamEntry> output)
    {
        String				elementId		= null;
        Document			xmlDoc			= null;
        Element				root			= null;
        String				rootName		= null;
        NodeList			nodes1			= null;
        Node				node1			= null;
        Element				elem1			= null;
        NodeList			nodes2			= null;
        Node				textNode		= null;
        ParamEntry			paramEntry		= null;
        File				xmlFile			= null;
        String				nodeTagName		= null;
        
        // A missing file is checked separately because parseXmlFile would otherwise report the
        // same failure without distinguishing it.
        xmlFile = new File(fileName);
        if (!xmlFile.exists())
        {
            return failure;
        }
        
        // XML parse
        xmlDoc = parseXmlFile(xmlFile);
        
        if (xmlDoc == null)
        { 
            return failure;
        }
        
        root = xmlDoc.getDocumentElement();
        rootName = root.getTagName();
        // The root tag is compared exactly, so a template file passed here by mistake fails rather
        // than being misread.
        if (!rootName.equals("CustomParams"))
        {
            return failure;
        }
        // Recursive search, so CustomParam elements nested inside other elements are processed as
        // well.
        nodes1 = root.getElementsByTagName("CustomParam");
        if (nodes1.getLength() <= 0)
    	{
        	return failure;
    	}
        for (int i = 0; i < nodes1.getLength(); i++)
        {
            if (nodes1.item(i) == null) 
            {
                continue;
            }

            if (!(nodes1.item(i).getNodeType() == Node.ELEMENT_NODE))
            {
                continue;
            }
            
            elem1 = (Element)nodes1.item(i);
            elementId = elem1.getAttribute("id");
	        // getAttribute returns "" rather than null for a missing id, so the length test is the
	        // check that actually skips id-less parameters.
	        if ((elementId == null) || (elementId.length() <= 0))
	        {  
	            continue;
	        }
	        
	        // Only direct children are walked, so elements nested deeper inside a parameter are
	        // ignored.
	        node1 = elem1.getFirstChild();
	        
	        while (node1 != null)
	        {
	        	if (node1.getNodeType() == Node.ELEMENT_NODE)
            	{    // parameter with text-child
	        		elem1 = (Element)node1;
            		
                    boolean parsed = false;
                    String tag = " ";
                    String replacement = " ";
                    
                    nodes2 = elem1.getChildNodes();
                    // A child with mixed or multiple children leaves parsed false and is skipped.
                    if (nodes2 != null && nodes2.getLength() == 1)
                    {
                    	textNode = nodes2.item(0);
                    	if (textNode.getNodeType() == Node.TEXT_NODE)
                    	{
                    		nodeTagName = elem1.getTagName();
                    		replacement = textNode.getNodeValue();
                    		tag = elementId +dot+ nodeTagName;
                    		parsed = true;
                    	}
                    }
                    else if (nodes2 != null && nodes2.getLength() == 0)
                    {    // the node has no children at all; it's seen as a replace value of zero-length, but success
                    	nodeTagName = elem1.getTagName();
                		replacement = "";
                		tag = elementId +dot+ nodeTagName;
                		parsed = true;
                    }
                            
                    if (parsed)
                    {
                        paramEntry = null;
                        // With output given, nothing is queued, so the parser's state is not
                        // changed by loadParams.
                        if (output != null)
                        {
                            paramEntry = new ParamEntry(tag, replacement);
                            output.add(paramEntry);
                        }
                        else
                        {   // queue replacement
                            // Add-and-force: once setEnabled has been called, a key such as
                            // "t1.name" is resolved to its linked tag, and otherwise it is queued
                            // as written.
                            this.queueValue(tag, replacement, true, true);
                        }
                    }
            	}
	        	node1 = node1.getNextSibling();
	        	continue;
            }
        }
        
        // Parameters that were skipped do not affect the result.
        return success;
    }   // readParamFile()

    /**
     * Returns the id of the template's first CustomItems element when its class is "canvas", an
     * empty string when the class differs, and null when the file cannot be parsed or lacks
     * CustomRoot or CustomItems. Queued updates are not applied here, only placeholder
     * replacements.
     */
    private String getCanvasId()
    {
    	Document			xmlDoc			= null;
        Element				root			= null;
        String				rootName		= null;
        NodeList			nodes1			= null;
        Element				elem1			= null;
        String				className		= null;
        
        String				elementId		= "";

        // XML-file read
        xmlDoc = this.parseXmlString(this.readXmlText());
        
        // A missing or unreadable template gives empty text, which fails to parse and lands here.
        if (xmlDoc == null)
        { 
            return null;
        }
        
        root = xmlDoc.getDocumentElement();
        rootName = root.getTagName();
        if (!rootName.equals("CustomRoot"))
        {
            return null;
        }
        nodes1 = root.getElementsByTagName("CustomItems");
        if (nodes1.getLength() <= 0)
    	{
        	return null;
    	}
        
        if ( !(nodes1.item(0).getNodeType() == Node.ELEMENT_NODE) )
    	{
        	return null;
    	}
        
        elem1 = (Element)nodes1.item(0);
        className = elem1.getAttribute("class");
        // Only the first CustomItems element is examined, matching what parseCanvas builds from.
        if (className.equals("canvas"))
        {   // extract canvas id
            elementId = elem1.getAttribute("id");
        }
        
        return elementId;
    }   // getCanvasId()
    
    private boolean toBoolean(int value)
    {
    	// Any non-zero value is true, so "2" and "-1" in a bold or italic tag both enable the
    	// style.
    	boolean result = false;
    	
    	if (value != 0)
    	{
    		result = true;
    	}
    	
    	return result;
    }   // toBoolean()
    
    /*---------------------------------------------------------------------
    	Function Name : parseCanvas
    	Description   : parse the xml doc and produces a canvas object
    -----------------------------------------------------------------------*/
    public int parseCanvas(XmlCanvas[] dstCanvas)
    {
        // Builds a canvas from the template. The text is read with replacements, updates are
        // applied, and the root must be CustomRoot with a first CustomItems element. When that
        // element's class is "canvas", its direct children set canvas properties and grid tracks,
        // the grid is laid out, and each CustomItem below it becomes a typed item. The canvas is
        // returned in dstCanvas[0].
        Document			xmlDoc			= null;
        Element				canvasElement	= null;
        String				tagName			= null;
        NodeList			nodes1			= null;
        Node				node1			= null;
        Element				elem1			= null;
        String				className		= null;
        
        XmlCanvas				newCanvas		= null;
        NodeList			childNodes		= null;
        List<CanvasItem> 	itemList		= null;

        String content = null;
        String tagname = null;
        
        // Debug log under the "CustomXml" tag on every call.
        Log.d("CustomXml", "Parse");
        
        if (dstCanvas == null)
        {
            return failure;
        }
        
        // Cleared first so that every failure path, and the non-canvas path, leave the caller with
        // null.
        dstCanvas[0] = null;
        
        itemList = new ArrayList<CanvasItem>();

        // XML file read
        xmlDoc = parseXmlString(this.readXmlText());
        
        // Covers both a missing template, which reads as empty text, and malformed XML.
        if (xmlDoc == null)
        { 
            return failure;
        }
        
        // Updates are applied to the DOM before any value is read, so queued values override the
        // template in the built canvas.
        this.applyUpdates(xmlDoc);

        canvasElement = xmlDoc.getDocumentElement();
        tagName = canvasElement.getTagName();
        // Root tag check is exact and case-sensitive.
        if (!tagName.equals("CustomRoot"))
        {
            return failure;
        }
        // Recursive search; only the first CustomItems element found is used, and any others are
        // ignored.
        nodes1 = canvasElement.getElementsByTagName("CustomItems");
        if (nodes1.getLength() <= 0)
    	{
        	return failure;
    	}
        
        if ( !(nodes1.item(0).getNodeType() == Node.ELEMENT_NODE) )
    	{
        	return failure;
    	}
        
        elem1 = (Element)nodes1.item(0);
        className = elem1.getAttribute("class");
        // Any other class falls through to return success with dstCanvas[0] still null, so callers
        // must check the output rather than only the return code.
        if (className.equals("canvas"))
        {   // extract canvas
            newCanvas = new XmlCanvas();
            
            node1 = elem1.getFirstChild();
            
            // Only direct children of CustomItems set canvas properties; CustomItem elements are
            // collected separately below.
            while (node1 != null)
            {
                if (node1.getNodeType() == Node.ELEMENT_NODE)
                {
                    elem1 = (Element)node1;
                    
                    tagName = elem1.getTagName();
                    
                    // Common position and size tags are applied to the canvas itself, so "width"
                    // and "height" here set the canvas size used by the default track and by the
                    // weighted-row check.
                    if (applyCommonAttribute(newCanvas, elem1))
                    {
                        node1 = node1.getNextSibling();
                        continue;
                    }
                    
                    if (tagName.equals("dpi"))
                    {   // Search for children TEXT node
                        childNodes = elem1.getChildNodes();
                        // The stricter single-text-child rule applies here; a dpi element with
                        // mixed content leaves dpi unchanged.
                        if ( (childNodes.getLength() == 1) && (childNodes.item(0).getNodeType() == Node.TEXT_NODE) )
                        {
                            content = childNodes.item(0).getNodeValue();
                            boolean success = true;
                            int value = 0;
                    		try 
                    		{
                    			value = Integer.parseInt(content);
                    			success = true;
                    		}
                    		catch (NumberFormatException rex)
                    		{
                    			success = false;
                    		}
                    		
                            // A non-numeric dpi falls back to 96.
                            newCanvas.dpi = success ? value : 96;
                        }
                    }
                    else if (tagName.equals("antialiasText"))
                    {   // Search for children TEXT node
                        childNodes = elem1.getChildNodes();
                        if ( (childNodes.getLength() == 1) && (childNodes.item(0).getNodeType() == Node.TEXT_NODE) )
                        {
                            content = childNodes.item(0).getNodeValue();
                            boolean success = true;
                            int value = 0;
                    		try 
                    		{
                    			value = Integer.parseInt(content);
                    			success = true;
                    		}
                    		catch (NumberFormatException rex)
                    		{
                    			success = false;
                    		}
                    		
                            // Non-numeric text becomes 2; out-of-range numbers are also forced to
                            // 2, so "5" and "abc" give the same mode.
                            value = success ? value : 2;
                            // Valid modes are 0 through 2 inclusive.
                            if ((value < 0) || (value > 2))
                            {
                                value = 2;
                            }
                            newCanvas.textAntiAliasMode = value;
                        }
                    }
                    else if (tagName.equals("antialiasShape"))
                    {
                    	childNodes = elem1.getChildNodes();
                        if ( (childNodes.getLength() == 1) && (childNodes.item(0).getNodeType() == Node.TEXT_NODE) )
                        {
                            content = childNodes.item(0).getNodeValue();
                            boolean success = true;
                            int value = 0;
                    		try 
                    		{
                    			value = Integer.parseInt(content);
                    			success = true;
                    		}
                    		catch (NumberFormatException rex)
                    		{
                    			success = false;
                    		}
                    		
                            // Shape antialiasing falls back to 0 instead, both for bad text and
                            // for values outside 0 through 2.
                            value = success ? value : 0;
                            if ((value < 0) || (value > 2))
                            {
                                value = 0;
                            }
                            newCanvas.shapeAntiAliasMode = value;
                        }
                    }    // end elseif
                    else if (tagName.equals("RowDefinitions"))
                    {
                        // Rows and columns must be defined before the layout calls below, and
                        // layout must finish before items, whose row and column checks read the
                        // final counts.
                        this.parseRowDefinitions(elem1, newCanvas);
                    }
                    else if (tagName.equals("ColumnDefinitions"))
                    {
                        this.parseColumnDefinitions(elem1, newCanvas);
                    }
                }
                node1 = node1.getNextSibling();
                continue;
            }    // end while
            
            // Compute the row and column offsets
            this.layoutRows(newCanvas);
            // Both layout calls guarantee at least one row and one column, so row and column 0 are
            // always valid fallbacks for items.
            this.layoutColumns(newCanvas);
            
            // parse items
            String itemClass = null;
            // Recursive search, so CustomItem elements nested inside other items are processed
            // too, in document order.
            NodeList items = ((Element)nodes1.item(0)).getElementsByTagName("CustomItem");
            int i = 0;
            while (i < items.getLength())
            {   // Process items
                // The index is advanced by hand on every path because this is a while loop with
                // continue.
                if (!(items.item(i).getNodeType() == Node.ELEMENT_NODE))
                {
                    i++;
                    continue;
                }
                
                elem1 = (Element)items.item(i);
                
                itemClass = elem1.getAttribute("class");
                
                // Class names are compared exactly; an item with an unknown or missing class is
                // skipped without any error.
                if (itemClass.equals("image"))
                {   // create new bitmap object
                    BitmapItem tmpBitmap = new BitmapItem();
                    tmpBitmap.id = elem1.getAttribute("id");
                    node1 = elem1.getFirstChild();
                    while (node1 != null)
                    {
                        elem1 = null;
                        tagname = null;
                        content = null;
                        // Non-element children such as whitespace text and comments leave elem1
                        // null and are skipped below.
                        if (node1.getNodeType() == Node.ELEMENT_NODE)
                        {
                            elem1 = (Element)node1;
                            tagname = elem1.getTagName();
                            // Search for children TEXT node
                            childNodes = elem1.getChildNodes();
                            // content stays null for an element with mixed children; every
                            // Integer.parseInt below then throws NumberFormatException and the
                            // field's fallback value is used.
                            if ( (childNodes.getLength() == 1) && (childNodes.item(0).getNodeType() == Node.TEXT_NODE) )
                            {
                                content = childNodes.item(0).getNodeValue();
                            }
                            else if (childNodes.getLength() == 0)
                            {   // the node has no children at all; it's seen as a text value of zero-length, but success
                                content = "";
                            }
                        }
                        
                        if (elem1 != null)
                        {
                            // Common tags win, so tags like "x" or "width" never reach the
                            // image-specific branches.
                            if (applyCommonAttribute(tmpBitmap, elem1))
                            {
                                node1 = node1.getNextSibling();
                                continue;
                            }
                            
                            // A full anchor value replaces both halves; vanchor or hanchor tags
                            // placed after it change only their own bits, so tag order matters.
                            if (tagname.equals("anchor"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpBitmap.anchor = success ? value : 0;
                            }
                            else if (tagname.equals("vanchor"))
                            {
                                // Vertical placement lives in bits 0 and 1; "bottom" gives 2,
                                // which replaces only those bits.
                                int vanch = this.parseVerticalAnchor(content, 0);
                                // Clearing the two low bits before OR-ing keeps an earlier
                                // horizontal setting. Example: anchor 8 with vanchor "top" gives 8
                                // & ~3 | 1 = 9.
                                tmpBitmap.anchor &= ~3;
                                tmpBitmap.anchor |= (vanch & 3);
                            }
                            else if (tagname.equals("hanchor"))
                            {
                                // Horizontal placement lives in bits 2 and 3; "right" gives 8.
                                int hanch = this.parseHorizontalAnchor(content, 0);
                                tmpBitmap.anchor &= ~12;
                                tmpBitmap.anchor |= (hanch & 12);
                            }
                            else if (tagname.equals("column"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpBitmap.column = success ? value : 0;
                                // Only indexes at or past the count are reset to 0; values below
                                // the count, including negatives, are kept.
                                if (tmpBitmap.column >= newCanvas.colCount)
                                {   // overflow; set to default column
                                    tmpBitmap.column = 0;
                                }
                            }
                            else if (tagname.equals("row"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpBitmap.row = success ? value : 0;
                                if (tmpBitmap.row >= newCanvas.rowCount)
                                {   // overflow; set to default row
                                    tmpBitmap.row = 0;
                                }
                            }
                            else if (tagname.equals("rowspan"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                // A non-numeric span becomes 1; clampSpans later also resets spans
                                // that are non-positive or run past the grid.
                                tmpBitmap.rowSpan = success ? value : 1;
                            }
                            else if (tagname.equals("columnspan"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpBitmap.columnSpan = success ? value : 1;
                            }
                            else if (tagname.equals("hidden"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpBitmap.hidden = success ? value : 0;
                            }
                            else if (tagname.equals("scalex"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpBitmap.scaleX = success ? value : -1;
                            }
                            else if (tagname.equals("scaley"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpBitmap.scaleY = success ? value : -1;
                            }
                            else if (tagname.equals("rotation"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                // -361 lies outside a full turn in either direction and marks a
                                // rotation that did not parse.
                                tmpBitmap.rotation = success ? value : -361;
                            }
                            else if (tagname.equals("aspect"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpBitmap.fitMode = success ? value : 0;
                            }
                            else if (tagname.equals("filepath") && (content != null))
                            {
                                // The stored path is resolved against the template's folder, and
                                // validateCanvas later checks that this path exists.
                                tmpBitmap.filePath = resolvePath(content);
                            }
                        }
                        
                        // Advancing to the next sibling on every path keeps the walk going past
                        // non-element children.
                        node1 = node1.getNextSibling();
                        continue;
                    }   // end while
                    
                    // Applying Column/row span clamping to the right
                    this.clampSpans(tmpBitmap, newCanvas); 

                    // Adding image to elements list
                    itemList.add(tmpBitmap);
                }
                else if (itemClass.equals("text"))
                {   // create new text object
                    TextItem tmpText = new TextItem();
                    tmpText.id = elem1.getAttribute("id");
                    node1 = elem1.getFirstChild();
                    while (node1 != null)
                    {
                        elem1 = null;
                        tagname = null;
                        content = null;
                        if(node1.getNodeType() == Node.ELEMENT_NODE)
                        {
                            elem1 = (Element)node1;
                            tagname = elem1.getTagName();
                            
                            // Search for children TEXT node
                            childNodes = elem1.getChildNodes();
                            if ( (childNodes.getLength() == 1) && (childNodes.item(0).getNodeType() == Node.TEXT_NODE) )
                            {
                                content = childNodes.item(0).getNodeValue();
                            }
                            else if (childNodes.getLength() == 0)
                            {   // the node has no children at all; it's seen as a text value of zero-length, but success
                                content = "";
                            }
                        }
                        
                        if (elem1 != null)
                        {
                            // Same order as for images: common tags first, then text-specific
                            // tags.
                            if (applyCommonAttribute(tmpText, elem1))
                            {
                                node1 = node1.getNextSibling();
                                continue;
                            }

                            if (tagname.equals("rotation"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpText.rotation = success ? value : -361;
                            } 
                            else if (tagname.equals("text") && (content != null))
                            {
                                // The text is taken verbatim, without trimming; mixed content
                                // leaves the previous text in place.
                                tmpText.text = content;
                            }
                            else if (tagname.equals("anchor"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpText.anchor = success ? value : 0;
                            }
                            else if (tagname.equals("vanchor"))
                            {
                                int vanch = this.parseVerticalAnchor(content, 0);
                                tmpText.anchor &= ~3;
                                tmpText.anchor |= (vanch & 3);
                            }
                            else if (tagname.equals("hanchor"))
                            {
                                int hanch = this.parseHorizontalAnchor(content, 0);
                                tmpText.anchor &= ~12;
                                tmpText.anchor |= (hanch & 12);
                            }
                            else if (tagname.equals("column"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpText.column = success ? value : 0;
                                if (tmpText.column >= newCanvas.colCount)
                                {   // overflow; set to default column
                                    tmpText.column = 0;
                                }
                            }
                            else if (tagname.equals("row"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpText.row = success ? value : 0;
                                if (tmpText.row >= newCanvas.rowCount)
                                {   // overflow; set to default row
                                    tmpText.row = 0;
                                }
                            }
                            else if (tagname.equals("rowspan"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpText.rowSpan = success ? value : 1;
                            }
                            else if (tagname.equals("columnspan"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpText.columnSpan = success ? value : 1;
                            }
                            else if (tagname.equals("hidden"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpText.hidden = success ? value : 0;
                            }
                            else if (tagname.equals("flags") && (content != null))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			// Flags are always hexadecimal: "1A" and "0x1A" both give 26.
	                    			// A decimal-looking "10" gives 16.
	                    			if (!(content.startsWith("0x") || content.startsWith("0X")))
                    		    	{
                    		    		value = Integer.parseInt(content, 16);
                    		    	}
                    		    	else
                    		    	{
                    		    		// The prefix is removed because Integer.parseInt with
                    		    		// radix 16 does not accept "0x".
                    		    		content = content.substring(2);
                    		    		value = Integer.parseInt(content, 16);
                    		    	}
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                // -1 marks flags that failed to parse.
                                tmpText.flags = success ? value : -1;
                            }
                            else if (tagname.equals("fontname") && (content != null))
                            {
                                tmpText.fontName = content;
                            }
                            else if (tagname.equals("fontsize"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpText.fontSize = success ? value : -1;
                            }
                            else if (tagname.equals("bold"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                // "0" gives false, any other number gives true, and non-numeric
                                // text gives false.
                                tmpText.bold = success ? toBoolean(value) : false;
                            }
                            else if (tagname.equals("italic"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpText.italic = success ? toBoolean(value) : false;
                            }
                            else if (tagname.equals("antialias"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                // Unlike bold and italic, antialiasing defaults to on when the
                                // text does not parse.
                                tmpText.defaultAntiAlias = success ? toBoolean(value) : true;
                            }
                        }
                        
                        node1 = node1.getNextSibling();
                        continue;
                    }   // end while
                    
                    // Applying Column/row span clamping to the right
                    this.clampSpans(tmpText, newCanvas); 

                    // Adding text to elements list
                    itemList.add(tmpText);
                }
                else if (itemClass.equals("barcode"))
                {   // create new barcode
                    BarcodeItem tmpBarcode = new BarcodeItem();
                    tmpBarcode.id = elem1.getAttribute("id");
                    node1 = elem1.getFirstChild();
                    while (node1 != null)
                    {
                        elem1 = null;
                        tagname = null;
                        content = null;
                        if (node1.getNodeType() == Node.ELEMENT_NODE)
                        {
                            elem1 = (Element)node1;
                            tagname = elem1.getTagName();
                            
                            // Search for children TEXT node
                            childNodes = elem1.getChildNodes();
                            if ( (childNodes.getLength() == 1) && (childNodes.item(0).getNodeType() == Node.TEXT_NODE) )
                            {
                                content = childNodes.item(0).getNodeValue();
                            }
                            else if (childNodes.getLength() == 0)
                            {   // the node has no children at all; it's seen as a text value of zero-length, but success
                                content = "";
                            }
                        }
                        
                        if (elem1 != null)
                        {
                            // Barcodes accept the same common position and size tags as other
                            // items.
                            if (applyCommonAttribute(tmpBarcode, elem1))
                            {
                                node1 = node1.getNextSibling();
                                continue;
                            }
                            
                            if (tagname.equals("type"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpBarcode.type = success ? value : 0;
                            }
                            else if (tagname.equals("hrt"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpBarcode.hrt = success ? value : -1;
                            }
                            else if (tagname.equals("inputmode"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                // Out-of-range and unparseable values both become 1;
                                // validateCanvas only checks the hex text when the mode is 0.
                                tmpBarcode.inputMode = success ? value : 1;
                                if ( (tmpBarcode.inputMode < 0) || (tmpBarcode.inputMode > 2) )
                                {
                                    tmpBarcode.inputMode = 1;
                                }
                            }
                            else if (tagname.equals("primary") && (content != null))
                            {
                                tmpBarcode.primary = content;
                            }
                            else if (tagname.equals("option1"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                // NOT_SET marks an option that did not parse, so later code can
                                // tell it apart from an explicit value.
                                tmpBarcode.option1 = success ? value : BarcodeItem.NOT_SET;
                            }
                            else if (tagname.equals("option2"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpBarcode.option2 = success ? value : BarcodeItem.NOT_SET;
                            }
                            else if (tagname.equals("option3"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpBarcode.option3 = success ? value : BarcodeItem.NOT_SET;
                            }
                            else if (tagname.equals("rotation"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpBarcode.rotation = success ? value : -361;
                            }
                            else if (tagname.equals("text") && (content != null))
                            {
                                // The barcode data; validateCanvas rejects an empty one and, in
                                // input mode 0, requires it to be comma-separated hex bytes.
                                tmpBarcode.text = content;
                            }
                            else if (tagname.equals("anchor"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpBarcode.anchor = success ? value : 0;
                            }
                            else if (tagname.equals("vanchor"))
                            {
                                int vanch = this.parseVerticalAnchor(content, 0);
                                tmpBarcode.anchor &= ~3;
                                tmpBarcode.anchor |= (vanch & 3);
                            }
                            else if (tagname.equals("hanchor"))
                            {
                                int hanch = this.parseHorizontalAnchor(content, 0);
                                tmpBarcode.anchor &= ~12;
                                tmpBarcode.anchor |= (hanch & 12);
                            }
                            else if (tagname.equals("column"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpBarcode.column = success ? value : 0;
                                // Same reset-to-zero rule for rows and columns as the other item
                                // kinds.
                                if (tmpBarcode.column >= newCanvas.colCount)
                                {   // overflow; set to default column
                                    tmpBarcode.column = 0;
                                }
                            }
                            else if (tagname.equals("row"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpBarcode.row = success ? value : 0;
                                if (tmpBarcode.row >= newCanvas.rowCount)
                                {   // overflow; set to default row
                                    tmpBarcode.row = 0;
                                }
                            }
                            else if (tagname.equals("rowspan"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}

                                tmpBarcode.rowSpan = success ? value : 1;
                            }
                            else if (tagname.equals("columnspan"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpBarcode.columnSpan = success ? value : 1;
                            }
                            else if (tagname.equals("hidden"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpBarcode.hidden = success ? value : 0;
                            }
                        }
                        
                        node1 = node1.getNextSibling();
                        continue;
                    }   // end while
                    
                    // Applying Column/row span clamping to the right
                    this.clampSpans(tmpBarcode, newCanvas); 

                    // Adding barcode to elements list
                    itemList.add(tmpBarcode);
                }    // end elseif
                else if (itemClass.equals("rectangle"))
                {   // create new RectItem object
                    RectItem tmpRect = new RectItem();
                    tmpRect.id = elem1.getAttribute("id");
                    node1 = elem1.getFirstChild();
                    while (node1 != null)
                    {
                        elem1 = null;
                        tagname = null;
                        content = null;
                        if (node1.getNodeType() == Node.ELEMENT_NODE)
                        {
                            elem1 = (Element)node1;
                            tagname = elem1.getTagName();
                            // Search for children TEXT node
                            childNodes = elem1.getChildNodes();
                            if ( (childNodes.getLength() == 1) && (childNodes.item(0).getNodeType() == Node.TEXT_NODE) )
                            {
                                content = childNodes.item(0).getNodeValue();
                            }
                            else if (childNodes.getLength() == 0)
                            {   // the node has no children at all; it's seen as a text value of zero-length, but success
                                content = "";
                            }
                        }
                        
                        if(elem1 != null)
                        {
                            // Shapes share the common tags; thickness, style and radius follow
                            // below.
                            if (applyCommonAttribute(tmpRect, elem1))
                            {
                                node1 = node1.getNextSibling();
                                continue;
                            }
                            
                            if (tagname.equals("anchor"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpRect.anchor = success ? value : 0; 
                            }
                            else if (tagname.equals("vanchor"))
                            {
                                int vanch = this.parseVerticalAnchor(content, 0);
                                tmpRect.anchor &= ~3;
                                tmpRect.anchor |= (vanch & 3);
                            }
                            else if (tagname.equals("hanchor"))
                            {
                                int hanch = this.parseHorizontalAnchor(content, 0);
                                tmpRect.anchor &= ~12;
                                tmpRect.anchor |= (hanch & 12);
                            }
                            else if (tagname.equals("column"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpRect.column = success ? value : 0;
                                if (tmpRect.column >= newCanvas.colCount)
                                {   // overflow; set to default column
                                    tmpRect.column = 0;
                                }
                            }
                            else if (tagname.equals("row"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpRect.row = success ? value : 0;
                                if (tmpRect.row >= newCanvas.rowCount)
                                {   // overflow; set to default row
                                    tmpRect.row = 0;
                                }
                            }
                            else if (tagname.equals("rowspan"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpRect.rowSpan = success ? value : 1;
                            }
                            else if (tagname.equals("columnspan"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpRect.columnSpan = success ? value : 1;
                            }
                            else if (tagname.equals("hidden"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpRect.hidden = success ? value : 0;
                            }
                            else if (tagname.equals("rotation"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpRect.rotation = success ? value : -361;
                            }
                            else if (tagname.equals("thickness"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                // A thickness that fails to parse becomes 0, which validateCanvas
                                // then reports as invalid.
                                tmpRect.thickness = success ? value : 0;
                            }
                            else if (tagname.equals("style"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                // Style fallback is 0; validateCanvas accepts only 0 or 1.
                                tmpRect.style = success ? value : 0;
                            }
                            else if (tagname.equals("radius"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                // Radius is read for rectangles only; ellipses and lines have no
                                // radius tag.
                                tmpRect.radius = success ? value : 0;
                            }
                        }
                        
                        node1 = node1.getNextSibling();
                        continue;
                    }   // end while
                	// Applying Column/row span clamping to the right
                    this.clampSpans(tmpRect, newCanvas); 

                    // Adding rectangle item to elements list
                    itemList.add(tmpRect);
                }    // end elseif
                else if (itemClass.equals("ellipse"))
                {   // create new EllipseItem object
                    EllipseItem tmpEllipse = new EllipseItem();
                    tmpEllipse.id = elem1.getAttribute("id");
                    node1 = elem1.getFirstChild();
                    while (node1 != null)
                    {
                        elem1 = null;
                        tagname = null;
                        content = null;
                        if (node1.getNodeType() == Node.ELEMENT_NODE)
                        {
                            elem1 = (Element)node1;
                            tagname = elem1.getTagName();
                            // Search for children TEXT node
                            childNodes = elem1.getChildNodes();
                            if ( (childNodes.getLength() == 1) && (childNodes.item(0).getNodeType() == Node.TEXT_NODE) )
                            {
                                content = childNodes.item(0).getNodeValue();
                            }
                            else if (childNodes.getLength() == 0)
                            {   // the node has no children at all; it's seen as a text value of zero-length, but success
                                content = "";
                            }
                        }
                        
                        if (elem1 != null)
                        {
                            if (applyCommonAttribute(tmpEllipse, elem1))
                            {
                                node1 = node1.getNextSibling();
                                continue;
                            }
                            
                            if (tagname.equals("anchor"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                // Ellipse parsing mirrors rectangles without the radius tag.
                                tmpEllipse.anchor = success ? value : 0; 
                            }
                            else if (tagname.equals("vanchor"))
                            {
                                int vanch = this.parseVerticalAnchor(content, 0);
                                tmpEllipse.anchor &= ~3;
                                tmpEllipse.anchor |= (vanch & 3);
                            }
                            else if (tagname.equals("hanchor"))
                            {
                                int hanch = this.parseHorizontalAnchor(content, 0);
                                tmpEllipse.anchor &= ~12;
                                tmpEllipse.anchor |= (hanch & 12);
                            }
                            else if (tagname.equals("column"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpEllipse.column = success ? value : 0;
                                if (tmpEllipse.column >= newCanvas.colCount)
                                {   // overflow; set to default column
                                    tmpEllipse.column = 0;
                                }
                            }
                            else if (tagname.equals("row"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpEllipse.row = success ? value : 0;
                                if (tmpEllipse.row >= newCanvas.rowCount)
                                {   // overflow; set to default row
                                    tmpEllipse.row = 0;
                                }
                            }
                            else if (tagname.equals("rowspan"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpEllipse.rowSpan = success ? value : 1;
                            }
                            else if (tagname.equals("columnspan"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpEllipse.columnSpan = success ? value : 1;
                            }
                            else if (tagname.equals("hidden"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpEllipse.hidden = success ? value : 0;
                            }
                            else if (tagname.equals("rotation"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpEllipse.rotation = success ? value : -361;
                            }
                            else if (tagname.equals("thickness"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpEllipse.thickness = success ? value : 0;
                            }
                            else if (tagname.equals("style"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                // Style fallback 0, accepted by validateCanvas.
                                tmpEllipse.style = success ? value : 0;
                            }
                        }
                        
                        node1 = node1.getNextSibling();
                        continue;
                    }   // end while
                    // Applying Column/row span clamping to the right
                    this.clampSpans(tmpEllipse, newCanvas); 

                    // Adding ellipse item to elements list
                    itemList.add(tmpEllipse);
                }    // end elseif
                else if(itemClass.equals("line"))
                {   // create new LineItem object
                    LineItem tmpLine = new LineItem();
                    tmpLine.id = elem1.getAttribute("id");
                    node1 = elem1.getFirstChild();
                    while (node1 != null)
                    {
                        elem1 = null;
                        tagname = null;
                        content = null;
                        if(node1.getNodeType() == Node.ELEMENT_NODE)
                        {
                            elem1 = (Element)node1;
                            tagname = elem1.getTagName();
                            
                            // Search for children TEXT node
                            childNodes = elem1.getChildNodes();
                            if ( (childNodes.getLength() == 1) && (childNodes.item(0).getNodeType() == Node.TEXT_NODE) )
                            {
                                content = childNodes.item(0).getNodeValue();
                            }
                            else if (childNodes.getLength() == 0)
                            {   // the node has no children at all; it's seen as a text value of zero-length, but success
                                content = "";
                            }
                        }
                        
                        if (elem1 != null)
                        {
                            if (applyCommonAttribute(tmpLine, elem1))
                            {
                                node1 = node1.getNextSibling();
                                continue;
                            }
                            
                            if (tagname.equals("anchor"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                		
                                tmpLine.anchor = success ? value : 0;
                            }
                            else if (tagname.equals("vanchor"))
                            {
                                int vanch = this.parseVerticalAnchor(content, 0);
                                tmpLine.anchor &= ~3;
                                tmpLine.anchor |= (vanch & 3);
                            }
                            else if (tagname.equals("hanchor"))
                            {
                                int hanch = this.parseHorizontalAnchor(content, 0);
                                tmpLine.anchor &= ~12;
                                tmpLine.anchor |= (hanch & 12);
                            }
                            else if (tagname.equals("column"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpLine.column = success ? value : 0;
                                if (tmpLine.column >= newCanvas.colCount)
                                {   // overflow; set to default column
                                    tmpLine.column = 0;
                                }
                            }
                            else if (tagname.equals("row"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpLine.row = success ? value : 0;
                                if (tmpLine.row >= newCanvas.rowCount)
                                {   // overflow; set to default row
                                    tmpLine.row = 0;
                                }
                            }
                            else if (tagname.equals("rowspan"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpLine.rowSpan = success ? value : 1;
                            }
                            else if (tagname.equals("columnspan"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpLine.columnSpan = success ? value : 1;
                            }
                            else if(tagname.equals("hidden"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpLine.hidden = success ? value : 0;
                            }
                            else if (tagname.equals("rotation"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpLine.rotation = success ? value : -361;
                            }
                            else if (tagname.equals("thickness"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpLine.thickness = success ? value : 0;
                            }
                            else if (tagname.equals("style"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                tmpLine.style = success ? value : 0;
                            }
                            else if (tagname.equals("length"))
                            {
                                boolean success = true;
                                int value = 0;
	                    		try 
	                    		{
	                    			value = Integer.parseInt(content);
	                    			success = true;
	                    		}
	                    		catch (NumberFormatException rex)
	                    		{
	                    			success = false;
	                    		}
	                    		
                                // -1 marks a length that did not parse; validateCanvas rejects any
                                // length that is not positive.
                                tmpLine.length = success ? value : -1;
                            }
                        }
                        
                        node1 = node1.getNextSibling();
                        continue;
                    }   // end while
                    
                	// Applying Column/row span clamping to the right
                    this.clampSpans(tmpLine, newCanvas); 

                    // Adding line item to elements list
                    itemList.add(tmpLine);
                }
                
                // Every item, whether built or skipped, advances the index exactly once here.
                i++;
                continue;
            }    // end while Items

            // copy label list
            newCanvas.items = itemList;
            
            // Setting the output parameter
            dstCanvas[0] = newCanvas;
        }
        
        // Reached both after building a canvas and when CustomItems has a class other than
        // "canvas"; only the former sets dstCanvas[0].
        return success;
    }   // parseCanvas()
    
    /**
     * Converts an "hanchor" value to the horizontal anchor bits. A decimal number keeps only its
     * bits 2 and 3: "13" gives 12. The words "left", "right" and "center", in any case and with
     * surrounding spaces, give 4, 8 and 12. Anything else, including null, returns defAnchor.
     */
    int parseHorizontalAnchor(String input, int defAnchor)
    {
        int hanchor = defAnchor;
        String anchor             = null;
        
        boolean success = true;
        int value = 0;
		try 
		{
			// parseInt rejects null and padded text with NumberFormatException, so both fall to
			// the keyword check; null then returns the default.
			value = Integer.parseInt(input);
			success = true;
		}
		catch (NumberFormatException rex)
		{
			success = false;
		}
		
        if (success)
        {   // extract anchor
            // Masking drops vertical bits, so a full anchor number passed here contributes only
            // its horizontal part.
            hanchor = value & 12;
        }
        else if (input != null)
        {   // not a valid decimal value, try some valid string keywords
            // Keywords are matched after lowercasing and trimming, unlike numbers, which must be
            // exact.
            anchor = input.toLowerCase().trim();
            if (anchor.equals("left"))
            {
                hanchor = 4;
            }
            else if (anchor.equals("right"))
            {
                hanchor = 8;
            }
            else if (anchor.equals("center"))
            {
                hanchor = 12;
            }
        }
        
        return hanchor;
    }   // parseHorizontalAnchor()
    
    /**
     * Vertical counterpart of parseHorizontalAnchor. A number keeps bits 0 and 1: "6" gives 2.
     * "top", "bottom" and "center" give 1, 2 and 3. Any other input returns defAnchor.
     */
    int parseVerticalAnchor(String input, int defAnchor)
    {
        int vanchor = defAnchor;
        String anchor             = null;
        
        boolean success = true;
        int value = 0;
		try 
		{
			value = Integer.parseInt(input);
			success = true;
		}
		catch (NumberFormatException rex)
		{
			success = false;
		}
		
        if (success)
        {   // extract anchor
            // Only the two low bits survive, so horizontal bits in a numeric value are ignored.
            vanchor = value & 3;
        }
        else if (input != null)
        {   // not a valid decimal value, try some valid string keywords
            anchor = input.toLowerCase().trim();
            if (anchor.equals("top"))
            {
                vanchor = 1;
            }
            else if (anchor.equals("bottom"))
            {
                vanchor = 2;
            }
            else if (anchor.equals("center"))
            {
                vanchor = 3;
            }
        }
        
        return vanchor;
    }   // parseVerticalAnchor()
    
    /**
     * Reports whether the named font family offers bold and italic variants. It finds the best
     * match for bold-only and for italic-only, then reads each match's style flag. Example: with
     * Regular(false,false) and Italic(false,true), bold is false and italic is true. Returns
     * failure, with both flags false, when no font name matches. Both arrays must have length at
     * least 1.
     */
    public int getFontFlags(String fontName, boolean[] bold, boolean[] italic)
    {
        int result = 0;
        boolean boldr = false;
        boolean italicr = false;

        // Both lookups use the same name filter, so either both succeed or both return null.
        FontEntry fontEntryB = findFont(fontName, true, false);
        FontEntry fontEntryI = findFont(fontName, false, true);
        // loadedFonts must be non-null, meaning a parser must have been constructed, before this
        // static lookup is reached.
        if ((fontEntryB == null) || (fontEntryI == null))
        {   // not found
        	result = failure;
        }
        else
        {
            if (fontEntryB.bold)
            {   // has bold flag
                boldr = true;
            }
            if (fontEntryI.italic)
            {   // has italic flag
                italicr = true;
            }
        }
        
        // The outputs are written on every path, so callers get false on failure rather than stale
        // values.
        bold[0] = boldr;
        italic[0] = italicr;
        
        return result;
    }   // getFontFlags()
    
    /**
     * Checks a parsed canvas and builds a message listing every problem found, each ending in ";
     * ". The checks cover image files, fonts and styles for non-empty text, barcode data, type and
     * hex input, and shape thickness, style and length. Returns failure if any check fails, but it
     * keeps going so all problems are reported. errstr must have length of at least 1, and
     * canvas.items must not be null.
     */
    public int validateCanvas(XmlCanvas canvas, String[] errstr)
    {
        int       result        = success;
        BitmapItem   curBitmap     = null;
        TextItem     curText       = null;
        BarcodeItem  curBarcode 	= null;
        RectItem     curRect        = null;
        EllipseItem  curEllipse 	= null;
        LineItem     curLine        = null;
        File         file          = null;
        FontEntry  curFont       = null;
        boolean      bad           = false;
        CanvasItem   ci            = null;
        String[]     codeStrs      = null;
        int          loopIdx       = 0;
        
        // Reset first so messages from an earlier call do not carry over.
        errstr[0] = "";
        
        if (canvas == null)
        {
            errstr[0] += "Canvas null pointer";
            return failure;
        }
        
        // A continue inside the loop skips only the remaining checks for the current item.
        for (int i = 0; i < canvas.items.size(); i++)
        {   /* check each item (bitmap file paths, fonts, barcodes, shapes) */
            ci = canvas.items.get(i);
            
            bad = false;
            
            if (ci.kind == 1)
            {   // image
                curBitmap = (BitmapItem)ci;
                
                // Existence is checked on the path that parseCanvas resolved; an image with no
                // filepath tag fails unless its default path happens to exist.
                file = new File(curBitmap.filePath);
                if (!file.exists())
                {   // invalid bitmap
                    errstr[0] += String.format("Image item id=%s: invalid filepath(%s); ", curBitmap.id, curBitmap.filePath);
                    result = failure;
                    continue;
                }
            }
            else if (ci.kind == 2)
            {   // text
                curText = (TextItem)ci;
                // Empty text is not checked at all, so it passes even without a usable font.
                if ((curText.text.length() > 0))
                {   // we have a font to validate
                    if (curText.fontName.length() == 0)
                    {   // this text has no font specified
                        errstr[0] += String.format("Text item id=%s: null font; ", curText.id);
                        result = failure;
                        continue;
                    }
                    // Looks the font up with the item's own styles, so the best match found may
                    // still lack a requested style, as checked next.
                    curFont = CustomXmlParser.findFont(curText.fontName, curText.bold, curText.italic);
                    if (curFont == null)
                    {   // this font is not available in our configuration
                        errstr[0] += String.format("Text item id=%s: font not available(%s); ", curText.id, curText.fontName);
                        result = failure;
                        continue;
                    }
                    // Missing bold or italic is recorded as failure but does not skip later
                    // checks; the item stays in the canvas.
                    if (curText.bold)
                    {   
                        if (!curFont.bold)
                        {   // this font has no bold variant
                            String faked;
                            // Asking for bold-italic scores italic first, so a matched italic face
                            // without bold is reported with the "faked" wording.
                            if (curText.italic)
                            {
                                faked = String.format("Text item id=%s: in bold-italic bold is faked(%s); ", curText.id, curText.fontName);
                            }
                            else
                            {
                                faked = String.format("Text item id=%s: bold not available(%s); ", curText.id, curText.fontName);
                            }
                            errstr[0] += faked;
                            result = failure;
                        }
                    }
                    if (curText.italic)
                    {   
                        if (!curFont.italic)
                        {   // this font has no italic variant
                            errstr[0] += String.format("Text item id=%s: italic not available(%s); ", curText.id, curText.fontName);
                            result = failure;
                        }
                    }
                }
            }
            else if (ci.kind == 3)
            {   // barcode
            	// An empty barcode text ends this item's checks, so its type and input mode are
            	// not examined.
            	curBarcode = (BarcodeItem)ci;
                // validate type and primary
                if (curBarcode.text.length() == 0)
                {   // no text specified
                    errstr[0] += String.format("Barcode item id=%s: null barcode; ", curBarcode.id);
                    result = failure;
                    continue;
                }
                // Types 1 through 142 are accepted; the parse fallback of 0 is rejected here.
                if ((curBarcode.type <= 0) || (curBarcode.type > 142))
                {   // invalid type
                    errstr[0] += String.format("Barcode item id=%s: invalid type(%d) barcode; ", curBarcode.id, curBarcode.type);
                    result = failure;
                }
                
                // validate input mode and primary
                if (curBarcode.inputMode == 0)
                {   // hexadecimal input mode
                    // Hex checks only apply in input mode 0.
                    bad = false;
                    // Example: "1B,40,0D" passes, while "1B, 40" fails because the space makes
                    // parseInt throw, and "100" fails because 256 is over 255.
                    codeStrs = curBarcode.text.split(",");
                    if (codeStrs.length > 0)
                    {
                    	loopIdx = 0;
                        while (loopIdx < codeStrs.length)
                        {
                            int code = -1;
                            boolean codeVal = true;
                        	try 
                    		{
                    			// A leading minus parses, such as "-1", and is then caught by the
                    			// range check below.
                    			code = Integer.parseInt(codeStrs[loopIdx], 16);
                    			codeVal = true;
                    		}
                    		catch (NumberFormatException rex)
                    		{
                    			codeVal = false;
                    		}
                    		
                            if (codeVal)
                            {   // check integer range
                                // Each comma-separated piece must be a single byte value, 0
                                // through 255.
                                if ((code < 0) || (code > 255))
                                {
                                    codeVal = false;
                                }
                            }
                            if (!codeVal)
                            {   // error condition
                                bad = true;
                                break;
                            }
                            
                            loopIdx++;
                            continue;
                        }
                    }
                    // Only the first bad piece is needed; the message says the text will be
                    // rendered as a unicode string instead.
                    if (bad)
                    {   // format invalid, switch to unicode string mode
                        errstr[0] += String.format("Barcode item id=%s: invalid hexadecimal value, render as unicode string; ", curBarcode.id);
                        result = failure;
                    }
                }
            }
            else if (ci.kind == 4)
            {   // rectangle
            	curRect = (RectItem)ci;
            	
                // Both thickness and style are checked, so one rectangle can add two messages.
                if (curRect.thickness <= 0)
                {   // invalid thickness
                    errstr[0] += String.format("Rectangle item id=%s: invalid thickness(%d); ", curRect.id, curRect.thickness);
                    result = failure;
                }
                
                // Only styles 0 and 1 are accepted for shapes.
                if ((curRect.style < 0) || (curRect.style > 1))
                {   // invalid style
                    errstr[0] += String.format("Rectangle item id=%s: invalid style(%d); ", curRect.id, curRect.style);
                    result = failure;
                }
            }
            else if (ci.kind == 5)
            {   // ellipse
            	curEllipse = (EllipseItem)ci;
            	
                if (curEllipse.thickness <= 0)
                {   // invalid thickness
                    errstr[0] += String.format("Ellipse item id=%s: invalid thickness(%d); ", curEllipse.id, curEllipse.thickness);
                    result = failure;
                }
                
                if ( (curEllipse.style < 0) || (curEllipse.style > 1) )
                {   // invalid style
                    errstr[0] += String.format("Ellipse item id=%s: invalid style(%d); ", curEllipse.id, curEllipse.style);
                    result = failure;
                }
            }
            else if (ci.kind == 6)
            {   // line
            	curLine = (LineItem)ci;
            	
                if (curLine.thickness <= 0)
                {   // invalid thickness
                    errstr[0] += String.format("Line item id=%s: invalid thickness(%d); ", curLine.id, curLine.thickness);
                    result = failure;
                }
                
                if ( (curLine.style < 0) || (curLine.style > 1) )
                {   // invalid style
                    errstr[0] += String.format("Line item id=%s: invalid style(%d); ", curLine.id, curLine.style);
                    result = failure;
                }
                
                // Lines add a length check; a length of -1 from a failed parse is reported here.
                if (curLine.length <= 0)
                {   // invalid length
                    errstr[0] += String.format("Line item id=%s: invalid length(%d); ", curLine.id, curLine.length);
                    result = failure;
                }
            }
            else
            {   // unknown item kind
            	// Any kind outside 1 to 6 is reported by id alone.
            	errstr[0] += String.format("invalid item id=%s; ", ci.id);
                result = failure;
            }
        }
        
        // failure here means at least one message was appended to errstr[0].
        return result;
    }   // validateCanvas()
    
    /**
     * Reads three template values by tag name under the canvas id: "presentation" and
     * "ejectRetractTimeout" as integers, and "ejectRetract" as the word "eject" (0) or "retract"
     * (1). Any value that is missing or unparseable becomes -1. Each output array needs length at
     * least 1, and the method returns success in every case.
     */
    private int readEjectSettings(int[] presentation, int[] ejectRetract, int[] timeout)
    {
        String[] out = new String[1];
        int      result              = 0;
        String   cid                 = null;
        
        // An empty id makes keys like ".presentation", which lookupValue rejects, so every output
        // becomes -1.
        cid = this.getCanvasId();
        
        // loadXml false means plain tag lookup, so the canvas must hold a "presentation" element,
        // not a link attribute with that name.
        result = this.readValue(cid+".presentation", out, 10, false);
        if (result == success)
        {
            String input = out[0];
            boolean success = true;
            int value = 0;
    		try 
    		{
    			value = Integer.parseInt(input);
    			success = true;
    		}
    		catch (NumberFormatException rex)
    		{
    			success = false;
    		}
    		
            // Non-numeric text gives -1, the same as a missing value.
            presentation[0] = success ? value : -1;
        }
        else
        {   // failed to read the value, set as unknown
        	presentation[0] = -1;
        }
        
        result = this.readValue(cid+".ejectRetract", out, 10, false);
        if (result == success)
        {   // string identifying the eject/retract setting
            String input = out[0];
            // Case and surrounding spaces are ignored, so " Retract " gives 1.
            input = input.toLowerCase().trim();
            if (input.equals("eject"))
            {
                ejectRetract[0] = 0;
            }
            else if (input.equals("retract"))
            {
                ejectRetract[0] = 1;
            }
            else
            {
                ejectRetract[0] = -1;
            }
        }
        else
        {   // failed to read the value, set as unknown
        	ejectRetract[0] = -1;
        }
        
        // Reusing the same output array is fine because each result is copied out before the next
        // read.
        result = this.readValue(cid+".ejectRetractTimeout", out, 10, false);
        if (result == success)
        {
            String input = out[0];
            boolean success = true;
            int value = 0;
    		try 
    		{
    			value = Integer.parseInt(input);
    			success = true;
    		}
    		catch (NumberFormatException rex)
    		{
    			success = false;
    		}
    		
            timeout[0] = success ? value : -1;
        }
        else
        {   // failed to read the value, set as unknown
        	timeout[0] = -1;
        }
        
        // This refers to the class constant, because the local booleans named success are out of
        // scope here, so the result is always 0.
        return success;
    }   // readEjectSettings()
    
    public byte[] getRawBytes()
    {
        return null;
    }
}   // CustomXmlParser
