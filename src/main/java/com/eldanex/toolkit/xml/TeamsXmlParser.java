package com.eldanex.toolkit.xml;

import com.eldanex.toolkit.asset.AssetProxy;
import com.eldanex.toolkit.asset.ContentReference;
import com.eldanex.toolkit.asset.LinkEndpoint;
import com.eldanex.toolkit.exception.RuntimeToolkitException;
import com.eldanex.toolkit.exception.ToolkitException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Populates AssetProxy objects from a TEAMS XML file. This class uses
 * a SAX parser to populate the assets, and requires the availability
 * of a Tasset.dtd file to successfully parse the XML files. The instructions
 * to create assets using this class are as follows:
 * <ol>
 * <li>Create a new instance of TeamsXmlParser.</li>
 * <li>Call the initialize() method on the parser class.</li>
 * <li>Create your XML reader or load the XML file as an InputSource.</li>
 * <li>Call parseXmlDocument(...) on the parser to get an array of populated asset
 *     proxy objects.</li>
 * </ol>
 * <p>
 * The element and attribute names used while parsing are held in the protected
 * String fields of this class and can be configured using the initialize(...) methods.
 * The initialize() method reads them from a resource called "toolkit.xml.properties",
 * located in the same package as this class.
 * </p>
 * <p>
 * Those properties are as follows:  <ul>
 * <li>REF_NOTATION: the notation name that indicates the entity is a reference
 * to an existing asset, identified by a PO_REFERENCE or UOI_ID value.</li>
 * <li>ID_*: the names of the PO_REFERENCE and UOI_ID columns and of the table
 * whose element carries the intrinsic asset fields.</li>
 * <li>TAG_*: the name of the various tags that identify the metadata, content, etc. fields found in the XML file</li>
 * <li>ATTR_*: the name of the attributes defined on the elements specified in the TAG_* properties</li>
 * <li>FILE_*: the element names of the different kinds of content files</li>
 * </ul></p>
 * <p>
 * The following control properties, set with setProperty(...), modify how file entities are resolved.
 *<ul>
 *<li>CF_RESOLVE_FILE_ENTITIES: "true" by default. File URLs are decoded to paths; a path that does not
 *exist and lies under the current working directory is re-based onto the root content directory.
 *Other system ids are resolved against the root content directory. The resulting path is absolute,
 *even if the file does not exist.
 *For example, with the reference
 *&lt;!NOTATION jpeg SYSTEM "jpeg"&gt;
 *&lt;!ENTITY image1 SYSTEM "file:/data/xml/images/A10.jpg" NDATA jpeg&gt;
 *the parsed file will be "/data/xml/images/A10.jpg".
 *If the property is set to anything else, the path is only decoded and a leading "file://" is removed.</li>
 *<li>CF_FILE_SEPARATOR_FOR_UNRESOLVED_FILE_ENTITIES: defaults to the platform file separator. When it is "\"
 *and file entities are not resolved, one more character is removed from system ids starting with "file:///",
 *so that "file:///C:/images/A10.jpg" becomes "C:/images/A10.jpg".
 *This property has no effect when CF_RESOLVE_FILE_ENTITIES is "true".</li>
 *</ul>
 *<p>
 * This class contains debug logging statements that might be turned on to
 * output information about how the XML file is being parsed.
 * <p>
 * The default parser is the Xerces SAX parser.
 * <p>
 * To change the AssetProxy object created by this parser, use the
 * setAssetProxyClass() method.
 * <p>Fatal parse errors and errors while processing elements cause
 * parseXmlDocument(...) to throw a ToolkitException.</p>
 */
//-----------------------------------------------------------------------------
public class TeamsXmlParser extends DefaultHandler
{
    /** The ProcessingInstruction target that commands asset creation */
    public static final String TEAMS_PI_TARGET = "TEAMS:CommandScript";

    /** The Log object used to log information and exceptions to the log file */
    private static final Log log = LogFactory.getLog(TeamsXmlParser.class);

    /** The name of the properties file to use for configuration */
    private static final String XML_PROPERTIES = "toolkit.xml.properties";

    /** The name for the key entry for the flag that is made use of by the control flow of the parser */
    public static final String CF_RESOLVE_FILE_ENTITIES = "CF_RESOLVE_FILE_ENTITIES";

    /** The name for the key entry for the flag that is made use of by the control flow of the parser */
    public static final String CF_FILE_SEPARATOR_FOR_UNRESOLVED_FILE_ENTITIES = "CF_FILE_SEPARATOR_FOR_UNRESOLVED_FILE_ENTITIES";

    /** DOS delimiter */
    public static final String DOS_DELIMITER = "\\";

    /** UNIX  delimiter */
    public static final String UNIX_DELIMITER = "/";

    // ////////////////////////////
    // Configurable properties
    // Many of the values defined below are specific to one XML file format.

    /**
     * The notation to allow parser to identify an entity as a reference to
     * an existing asset. The value used depends on the contents of your Tasset.dtd
     * file.
     */
    protected String REF_NOTATION = "teams_query";

    /**
     * The name of the field in the UOIS table used to reference assets.
     */
    protected String ID_FIELD = "PO_REFERENCE";
    
    /**
     * The name of the UOI ID field in the UOIS table used to reference assets.
     */
    protected String ID_FIELD_UOI_ID = "UOI_ID";

    /**
     * The name of the table whose element carries the intrinsic asset fields.
     */
    protected String ID_TABLE = "UOIS";

    /** The element tag name for an asset */
    protected String TAG_ASSET = "ASSET";

    /** The element tag name for the containers for all metadata tags */
    protected String TAG_META = "METADATA";

    /** The tag name for the containers for all content tags */
    protected String TAG_CONTENT = "CONTENT";

    /** The tag name for the container for master content files */
    protected String TAG_MASTER = "MASTER";

    /** The tag name for relationship link definitions */
    protected String TAG_LINK = "LINK";

    /**
     * The name of the attribute on the sub-file element used to tell the "preview"
     * (lowres) sub-file from other sub-files.
     */
    protected String ATTR_PREVIEW = "PREVIEW";

    /**
     * The name of the attribute on all file elements used to
     * link to the entity for the specific file.
     */
    protected String ATTR_FILE = "FILE";

    /**
     * The name of the attribute on the master file element naming the resource fork entity.
     */
    protected String ATTR_RESOURCEFORK = "RESOURCEFORK";

    /**
     * The name of the attribute on the rendition element holding the rendition type.
     */
    protected String ATTR_TYPE = "TYPE";

    /** Element tag name for a master file */
    protected String FILE_MASTER = "MASTER";

    /** Element tag name for a sub-file */
    protected String FILE_SUB = "OBJECT";

    /** Element tag name for a rendition file */
    protected String FILE_RENDITION = "RENDITION";

    /**
     * Source entity for a link relationship.
     */
    protected String ATTR_SRC = "SOURCE";

    /**
     * Link name for a link relationship.
     */
    protected String ATTR_LINK = "LINK_TYPE";

    /**
     * Destination entity for a link relationship.
     */
    protected String ATTR_DEST = "DESTINATION";
    // Configurable properties
    // ////////////////////////////

    /** The DTD file used to parse the XML asset and metadata */
    private File _dtd;

    /** The root directory used to interpret relative paths in the XMLfile */
    private File _rootDir;

    //////////////////////////////
    // Parsing variables

    /** The last XML processing instruction read, attached to the next completed asset */
    protected String _currentPI = null;
    /** The current asset being built up from the elements found in the XML file */
    protected AssetProxy _currentAsset = null;
    /** The mapping between file entity names and the content references */
    private HashMap _fileEntityMap = null;
    /** The mapping between reference entity names and the id value found in the system id */
    private HashMap _queryEntityToIdMap = null;
    /**
     * The mapping from ids to AssetProxy objects. The array of assets returned
     * by the parseXmlDocument(...) methods is taken from the values contained
     * in this map.
     */
    private HashMap _assetMap = null;
    /** The order of the assets added to the XML document */
    private ArrayList _assetOrder = null;
    /** Flag that indicates whether metadata is being read */
    private boolean _readMetadata = false;
    /** Flag that indicates whether content info is being read */
    private boolean _inContent = false;
    /** The pattern used to match the system ids of asset reference entities. */
    private static final Pattern _queryPattern = Pattern
            .compile("teams:\\/query-uoi?.([^:]+):([^:]+):eq:([^:]+)");

    // Parsing variables
    //////////////////////////////

    /**
     * The AssetProxy class instantiated when a new asset is encountered in the XML document.
     * This field is set to AssetProxy.class and may be set to a subclass
     * using the setAssetProxyClass() method.
     */
    private Class _assetProxyClass = AssetProxy.class;


    /**
     * flags used by the parser that controls the course of the parsing, etc.
     */
    private HashMap controlProperties = new HashMap();

    /**
     * Initializes this parser using the properties found in the toolkit.xml.properties
     * file.
     */
    //-------------------------------------------------------------------------
    public void initialize() throws ToolkitException
    {
        log.debug(">>initialize()");

        try
        {
            // Load properties from toolkit.xml.properties next to this class
            InputStream in = TeamsXmlParser.class
                    .getResourceAsStream(XML_PROPERTIES);
            if (in == null)
            {
                log.debug("error: TeamsXmlParser.class.getResourceAsStream returned null");
                throw new ToolkitException(
                        "error: TeamsXmlParser.class.getResourceAsStream() returned null");
            }
            Properties p = new Properties();
            p.load(in);
            in.close();

            // Call method that takes properties and modifies
            // any configurable properties.
            initialize(p);
        }
        catch (IOException ie)
        {
            log.error("Unable to initialize properties: " + ie, ie);
            throw new ToolkitException(ie);
        }
        log.debug("<<initialize()");
    }

    protected AssetProxy createAssetProxy()
    {
        log.debug("--createAssetProxy()");
        try
        {
            return (AssetProxy) _assetProxyClass.newInstance();
        }
        catch (Exception e)
        {
            log.error("Unable to create asset proxy: " + e, e);
            throw new RuntimeToolkitException(e);
        }
    }

    //-------------------------------------------------------------------------
    /**
     * Call this method to change the class used to provide assets as the
     * result of XML parsing. This method must be called before populating
     * the AssetProxy objects.
     *
     * @param proxyClass the AssetProxy class to instantiate
     */
    public void setAssetProxyClass(Class proxyClass)
    {

        log.debug("--setAssetProxyClass()");
        _assetProxyClass = proxyClass;
    }

    //-------------------------------------------------------------------------
    /**
     * Intializes the required properties using the supplied Property object.
     */
    public void initialize(Properties xmlProperties) throws ToolkitException
    {
        log.debug(">>initialize(xmlProperties)");

        try
        {
            // This goes through all of the fields of this class and
            // looks for String field type and protected scope. For
            // all those matches, the field is assumed to be a configuration
            // string. It's name is taken from the field name and the
            // value of the field passed being used as the default value.
            // If a value is provided in the properties object using that
            // key name, then the field is set, otherwise the default is used.
            Field[] fields = TeamsXmlParser.class.getDeclaredFields();
            if (log.isDebugEnabled())
            {
                log.debug("Found fields " + fields.length);
            }

            for (int i = 0; i < fields.length; i++)
            {
                Field f = fields[i];
                if (!Modifier.isProtected(f.getModifiers()))
                {
                    continue;
                }
                if (!f.getType().getName().equals("java.lang.String"))
                {
                    continue;
                }

                String name = f.getName();
                String value = (String) f.get(this);
                value = xmlProperties.getProperty(name, value);
                f.set(this, value);
                if (log.isInfoEnabled())
                {
                    log.info("Set " + name + " = " + value);
                }
            }
        }
        catch (Exception e)
        {
            throw new ToolkitException(e);
        }

        log.debug("<<initialize(xmlProperties)");
    }

    //-------------------------------------------------------------------------
    /**
     * Opens the XML file using a FileInputStream, convenience method
     * for the other parseXmlDocument(...) methods. See the
     * parseXmlDocument(InputSource,File,XMLReader,File) method
     * for further documentation. Creates a new instance of the default
     * parser using the org.apache.xerces.parsers.SAXParser class.
     *
     * @param xml the XML file to be parsed
     * @param rootContentDir the path to the root directory for the objects
     * @param dtd the Tasset.dtd file
     * @return the list of asset proxy objects
     */
    public AssetProxy[] parseXmlDocument(File xml, File rootContentDir, File dtd)
            throws ToolkitException
    {
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(xml);
        }
        catch (FileNotFoundException e)
        {
            log.error("Specified XML file not found: " + xml, e);
            throw new ToolkitException(e);
        }

        return parseXmlDocument(new InputSource(fis), rootContentDir, dtd);
    }

    //-------------------------------------------------------------------------
    public AssetProxy[] parseXmlDocument(InputSource xmlSource,
            File rootContentDir, File dtd) throws ToolkitException
    {
        SAXParser parser;
        try
        {
            parser = (SAXParser) Class.forName(
                    "org.apache.xerces.parsers.SAXParser").newInstance();
            parser.setFeature("http://xml.org/sax/features/namespaces",
                    false);
            parser.setFeature(
                    "http://xml.org/sax/features/namespace-prefixes", true);
            // Do not load external parsed general entities
            parser.setFeature(
                    "http://xml.org/sax/features/external-general-entities", false);
        }
        catch (Exception e)
        {
            log.error("Error creating SAXParser", e);
            throw new ToolkitException(e);
        }

        return parseXmlDocument(xmlSource, rootContentDir, parser,
                dtd);
    }

    //-------------------------------------------------------------------------
    /**
     * Opens the XML file using a FileInputStream, convenience method
     * for the other parseXmlDocument(...) methods. See the
     * parseXmlDocument(InputSource,File,XMLReader,File) method
     * for further documentation. Use this method if a non-default
     * parser is required.
     *
     * @param xml the XML file to be parsed
     * @param rootContentDir the path to the root directory for the objects
     * @param xmlReader the XMLReader implementation used to parse the XML
     * @param dtd the Tasset.dtd file
     * @return the list of asset proxy objects
     */
    public AssetProxy[] parseXmlDocument(File xml, File rootContentDir,
            XMLReader xmlReader, File dtd) throws ToolkitException
    {
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(xml);
        }
        catch (FileNotFoundException e)
        {
            log.error("Specified XML file not found: " + xml, e);
            throw new ToolkitException(e);
        }

        return parseXmlDocument(new InputSource(fis), rootContentDir,
                xmlReader, dtd);
    }

    //-------------------------------------------------------------------------
    /**
     * Parses the contents of an XML input source defining assets.
     * The contents of this object are matched
     * against the DTD and the data read and put into an array of
     * objects called asset proxies.
     * <p>
     * Relative file entity paths are resolved against the
     * rootContentDir parameter, for example the directory "c:/content".
     * </p>
     *
     * @param xmlSource the input source containing the asset description
     * @param dtd the Tasset.dtd file
     * @param rootContentDir the path to the root directory for the objects
     * @param xmlReader The XMLReader used to parse the XML file
     * @return the list of asset proxy objects, or null if no assets were found
     */
    public AssetProxy[] parseXmlDocument(InputSource xmlSource,
            File rootContentDir, XMLReader xmlReader, File dtd)
            throws ToolkitException
    {
        // Read all of the controller settings
        setupProperties();

        try
        {
            // Save directory relative content directory
            _rootDir = rootContentDir;
            if (log.isDebugEnabled())
            {
                log.debug(">>parseXmlDocument()");
                log.debug("Root content dir = " + _rootDir);
            }

            _dtd = dtd;

            // Setup the parser
            xmlReader.setEntityResolver(this);
            xmlReader.setContentHandler(this);
            xmlReader.setDTDHandler(this);
            xmlReader.setErrorHandler(this);

            // Reset parsing variables
            _fileEntityMap = new HashMap();
            _queryEntityToIdMap = new HashMap();
            _assetMap = new HashMap();
            _assetOrder = new ArrayList();
            _currentPI = null;

            // Parse the XML file
            xmlReader.parse(xmlSource);
            log.info("XML parse complete.");
        }
        catch (SAXException se)
        {
            log.error("Error parsing XML file", se);
            throw new ToolkitException(se,
                    "An error occurred parsing the XML document",
                    "Parser exception: " + se.getMessage());
        }
        catch (IOException ie)
        {
            throw new ToolkitException(ie,
                    "An error occurred parsing the XML document",
                    "Parser exception: " + ie.getMessage());
        }

        if (_assetMap.size() == 0)
        {
            log.warn("No assets found in XML file.");
            return null;
        }
        else
        {
            AssetProxy[] ret =
                    new AssetProxy[_assetMap.size()];
            // Copy the assets from the map in the order they were found
            Iterator assets = _assetOrder.iterator();
            String id;
            int i = 0;
            while (assets.hasNext())
            {
                id = (String) assets.next();
                ret[i++] = (AssetProxy) _assetMap.get(id);
            }

            log.debug("<<parseXmlDocument()");
            return ret;
        }
    }

    // DefaultHandler methods

    //-------------------------------------------------------------------------
    /**
     * Takes the notation, entity name and entity reference and
     * parses the URI using a standard query expression.
     * Entities declared with the REF_NOTATION value are parsed as references
     * to existing assets. Other entities are added to a map of content
     * references, from ASAR or HTTP URLs or from file paths.
     * @param name the entity name for declaration
     * @param publicId the entity public identified for declaration
     * @param systemId the entity system id
     * @param notationName the entity notation name, for use in deciding how to
     * parse entity declaration.
     */
    //-------------------------------------------------------------------------
  @Override
    public void unparsedEntityDecl(String name, String publicId,
        String systemId, String notationName) throws SAXException
  {
    if (log.isDebugEnabled())
    {
      log.debug(">>unparsedEntityDecl()");
      log.debug("Entity : " + name + " ;" + "pub=" + publicId + " ;sys="
          + systemId + " ;notation=" + notationName);
    }

    if (notationName.equalsIgnoreCase(REF_NOTATION))
    {
      if (log.isDebugEnabled())
      {
        log.debug("Parsing asset reference : " + systemId);
      }

      // Use the regex to pull table, column and value out of the system id
      Matcher queryMatcher = _queryPattern.matcher(systemId);
      if (!queryMatcher.find())
      {
        log.warn("Parse error: unable to match expression for asset reference: "
                + systemId);
        Exception e = new ToolkitException(
                "Parse error: unable to match expression for asset reference: "
                        + systemId);
        throw new SAXException(e);
      }

      String table = queryMatcher.group(1);
      String col = queryMatcher.group(2);
      String value = queryMatcher.group(3);

      if (log.isDebugEnabled())
      {
        log.debug("Read reference : table=" + table + ";column=" + col
                + ";value=" + value);
      }

      AssetProxy ref = createAssetProxy();

      if (ID_FIELD.equalsIgnoreCase(col))
      {
          ref.setPoReference(value);
      }
      else if (ID_FIELD_UOI_ID.equalsIgnoreCase(col))
      {
        ref.setAssetId(value);
      }
      else {
          log.warn("Unexpected entity declaration - expecting PO_REFERENCE or UOI_ID value but got " + col);
          return;
      }

      // Makes this asset proxy a reference only object.
      ref.setReferenceOnlyState(true);

      // Map the entity name to the id value.
      // These are matched during link processing.
      _queryEntityToIdMap.put(name, value);

      // Add a reference only entry.
      _assetMap.put(value, ref);

      // Maintain the order of the assets as found in the XML file
      if (!_assetOrder.contains(value))
      {
        _assetOrder.add(value);
        if (log.isDebugEnabled())
        {
          log.debug("Added asset " + value);
        }
      }
      else
      {
        if (log.isDebugEnabled())
        {
          log.debug("Ignoring add of " + value);
        }
      }

      if (log.isDebugEnabled())
      {
        log.debug("Added reference for " + name);
      }
    }
    else if (systemId.startsWith("asar://"))
    {
      ContentReference ref = new ContentReference(URLDecoder.decode(systemId));
      ref.setEntityName(name);
      ref.setMimeType(notationName);
      _fileEntityMap.put(name, ref);
      if (log.isDebugEnabled())
      {
        log.debug("Added ASAR entity : " + name);
      }
    }
    else if (systemId.startsWith("http://"))
    {
      ContentReference ref = new ContentReference(URLDecoder.decode(systemId));
      ref.setEntityName(name);
      ref.setMimeType(notationName);
      _fileEntityMap.put(name, ref);
      if (log.isDebugEnabled())
      {
        log.debug("Added HTTP entity : " + name);
      }
    }
   else
   {
        String finalPath = null;  // dir or file path to be resolved
       if ("true".equalsIgnoreCase(getProperty("CF_RESOLVE_FILE_ENTITIES")))
       {
             File resolvedFile = null;

             // extract a file path from the URI if applicable
             if( systemId.startsWith("file://") )
           {
               log.debug("System ID is resolved to a file URL");

                try{
                    URL fileUrl = new URL(systemId);
                    String path = null;
                    try {
                        path = URLDecoder.decode(fileUrl.getPath(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                  // check if the file exists
                  // if not, check if the path lies under the working directory
                  // and move it under the root directory
                    resolvedFile = new File(path);

                    if ( !resolvedFile.exists() )
                  {
                      if (log.isDebugEnabled())
                      log.debug("File path returned from the parser was not found: " + path);

                      File workingDir = new File(System.getProperty("user.dir"));
                      if( log.isDebugEnabled() )
                       log.debug("Current working directory: " + workingDir.getAbsolutePath());

                      path = resolvedFile.getAbsolutePath();
                      if( path.startsWith(workingDir.getAbsolutePath()) )
                      {
                          int dirLen = workingDir.getAbsolutePath().length();
                          if( !workingDir.getAbsolutePath().endsWith(File.separator) )
                              dirLen++;

                          path = path.substring(dirLen);
                          if( _rootDir != null )
                          	resolvedFile = new File(_rootDir, path);
                          else
                          	resolvedFile = new File(path);
                      }
                      else
                      {
                          if(log.isWarnEnabled())
                          {
                             log.warn("Path specified in XML entity section, " + path + ", was not found and was not manufactured from the working directory: " + workingDir.getAbsolutePath());
                          }
                      }
                  }
             }
             catch (MalformedURLException e)
             {
                 log.warn("Unexpected file entity reference. Expecting file URL: " + e, e);
             }
           }
           if (resolvedFile == null){
            if( _rootDir != null )
            	resolvedFile = new File(_rootDir, XmlUtil.getInstance().decodeUri(systemId));
            else
            	resolvedFile = new File(XmlUtil.getInstance().decodeUri(systemId));
          }

          if( log.isInfoEnabled() )
              log.info("Added file : " + resolvedFile.getAbsolutePath());
          finalPath = resolvedFile.getAbsolutePath();
      }
      else{
            if( systemId.startsWith("file://") )
            {
                int uriPos = "file://".length();
                if( getProperty("CF_FILE_SEPARATOR_FOR_UNRESOLVED_FILE_ENTITIES").equals("\\" ) && systemId.startsWith("file:///"))
                {
                    // URIs with three slashes give drive anchored paths as "/C:/";
                    // skip the third slash so the path starts at the drive letter.
                    uriPos++;
                }
                finalPath = XmlUtil.getInstance().decodeUri(systemId.substring(uriPos));
            }
            else
                finalPath = XmlUtil.getInstance().decodeUri(systemId);
      }

      // Add the content reference to the file map.
      ContentReference ref = new ContentReference(finalPath);
      ref.setEntityName(name);
      ref.setMimeType(notationName);
      _fileEntityMap.put(name, ref);
      if (log.isDebugEnabled())
      {
        log.debug("Added file entity : " + name);
      }
    }
    log.debug("<<unparsedEntityDecl()");
  }

  //-------------------------------------------------------------------------
  /**
   * Ends the metadata and content sections and stores the completed asset.
   */
  @Override
    public void endElement(String uri, String localName, String element)
        throws SAXException
  {
    if (log.isDebugEnabled())
    {
      log.debug(">>endElement()");
      log.debug("URI is " + uri + ", local name is " + localName
          + ", element is " + element);
    }

    if (element.equalsIgnoreCase(TAG_META))
    {
      _readMetadata = false;
      log.debug("Not reading metadata...");
    }
    else if (element.equalsIgnoreCase(TAG_CONTENT))
    {
      _inContent = false;
      log.debug("Not reading content...");
    }
    else if (element.equalsIgnoreCase(TAG_ASSET))
    {
      _currentAsset.setProcessingInstruction(_currentPI);
      // An instruction belongs to the asset that follows it only.
      _currentPI = null;
      // Replaces any reference only entry with the same id
      _assetMap.put(_currentAsset.getXmlEntityId(), _currentAsset);

      String value = _currentAsset.getXmlEntityId();
      if (!_assetOrder.contains(value))
      {
        _assetOrder.add(value);
        if (log.isDebugEnabled())
        {
          log.debug("Added asset " + value);
        }
      }
      else
      {
        if (log.isWarnEnabled())
        {
          log.debug("Ignoring duplicate reference to asset " + value);
        }
      }

      if (log.isDebugEnabled())
      {
        log.debug("Completed metadata for asset " + _currentAsset.getXmlEntityId());
      }
    }
    log.debug("<<endElement()");
  }

 protected void addUoisProperties(Attributes properties)
  {
    log.debug(">>addUoisProperties()");

    // The attributes pulled from the UOIS table for the object.
    // This is where the PO_REFERENCE string is set.
    for (int i = 0; i < properties.getLength(); i++)
    {
      String column = properties.getQName(i);
      String value = properties.getValue(i);
      if (log.isDebugEnabled())
      {
        log.debug("Read column = " + column + ", value = " + value);
      }

      _currentAsset.setReferenceOnlyState(false);
      if (column.equalsIgnoreCase(ID_FIELD))
      {
          _currentAsset.setPoReference(value);
      }
      else
      {
          _currentAsset.addPropertyValue(ID_TABLE, column, value);
      }
    }
    log.debug("<<addUoisProperties()");
  }
  //-------------------------------------------------------------------------
  /**
   * Loops through the attributes defined for the metadata block
   * and adds the metadata fields to the asset proxy
   *
   * @param table The table in which the property resides
   * @param properties the attrubutes to be parsed and added
   */
  protected void addMetadataProperties(String table, Attributes properties)
  {
    if (log.isDebugEnabled())
    {
      log.debug(">>addMetadataProperties()");
        log.debug("Processing table " + table);
    }

    for (int i = 0; i < properties.getLength(); i++)
    {
      String column = properties.getQName(i);
      String value = properties.getValue(i);
      if (log.isDebugEnabled())
      {
        log.debug("Read column = " + column + ", value = " + value);
      }

      _currentAsset.addPropertyValue(table, column, value);

      log.debug("Saved field.");
    }
    log.debug("<<addMetadataProperties()");
  }

  //-------------------------------------------------------------------------
  /**
   * Adds the appropriate content file to the asset proxy, based on the type of
   * content file this element represents. It looks up the entity reference
   * (stored in the FILE attribute) in the entity map to find the content
   * reference, and then adds this object to the asset proxy.
   * @param element the name of the element representing the content file
   * @param attributes the attributes defined on the element
   */
  protected void addContentFile(String element, Attributes attributes)
      throws ToolkitException
  {
    if (log.isDebugEnabled())
    {
      log.debug(">>addContentFile()");
      log.debug("Adding content file of type : " + element);
    }

    // Determine the type of reference from the elementName:
    int type = -1;
    if (element.equalsIgnoreCase(FILE_MASTER))
    {
      type = ContentReference.CONTENT_MASTER;
    }
    else if (element.equalsIgnoreCase(FILE_SUB))
    {
      if (log.isDebugEnabled())
      {
        log.debug("FILE_SUB = " + FILE_SUB);
      }

      // Check if this sub-file is the preview file
      if ("Y".equals(attributes.getValue(ATTR_PREVIEW)))
      {
        log.debug("Sub-file is a preview");
        type = ContentReference.CONTENT_IMAGE_PREVIEW;
      }
      else
      {
        log.debug("Sub-file is not a preview");
        type = ContentReference.CONTENT_SUB;
      }
    }
    else if (element.equalsIgnoreCase(FILE_RENDITION))
    {
      type = ContentReference.CONTENT_RENDITION;
    }
    else
    {
      // Set to sub-file by default
      type = ContentReference.CONTENT_SUB;
      log.warn("Unknown content ref. Setting to subfile.");
    }

    if (log.isDebugEnabled())
    {
      log.debug("Content file type = " + type);
    }

    String fileEntity = attributes.getValue(ATTR_FILE);
    if (log.isDebugEnabled())
    {
      log.debug("Found file entity = " + fileEntity);
    }

    // look up the entity name
    ContentReference file = (ContentReference) _fileEntityMap.get(fileEntity);
    if (file == null)
    {
      throw new ToolkitException("Unable to find asset file for " + fileEntity);
    }

    // So this is a file reference. Setting the content type and add to the file list.
    file.setContentType(type);

    if (type == ContentReference.CONTENT_MASTER)
    {
      // if there's a resourcefork value, attach that content reference as well.
        String resourceFork = attributes.getValue(ATTR_RESOURCEFORK);
      if (resourceFork != null)
      {
        if (log.isDebugEnabled())
        {
          log.debug("Found resourcefork entity = " + resourceFork);
        }
        ContentReference resourceForkEntity = (ContentReference) _fileEntityMap.get(resourceFork);
        if (resourceForkEntity == null)
        {
          throw new ToolkitException(
                  "Unable to find resource fork file " + resourceFork);
        }
        resourceForkEntity.setContentType(ContentReference.CONTENT_RESOURCEFORK);
        file.setResourceFork(resourceForkEntity);
      }
    }
    else if (type == ContentReference.CONTENT_RENDITION)
    {
        file.setRenditionType(attributes.getValue(ATTR_TYPE));
    }

    _currentAsset.addContentReference(file);
    if (log.isDebugEnabled())
    {
      log.debug("Added file " + fileEntity);
      log.debug("<<addContentFile()");
    }
  }

  /**
   * Called when the parser resolves an external entity.
   * System ids ending in Tasset.dtd are read from the DTD file passed to
   * parseXmlDocument(...); all others use the parser's default resolution.
   */
  @Override
   public InputSource resolveEntity(String publicId, String systemId)
           throws SAXException
  {

    log.debug(">>resolveEntity()");
    InputSource ret = null;
    try
    {
      if (log.isDebugEnabled())
      {
        log.debug("Resolving entity with public id=" + publicId
                + " and system id=" + systemId);
      }
      if (systemId.endsWith("Tasset.dtd"))
      {
        log.debug("Resolving Tasset entity....");
        ret = new InputSource(new FileReader(_dtd));
      }
    }
    catch (FileNotFoundException fe)
    {
      log.warn("Unable to find DTD file : " + _dtd.getAbsolutePath());
      throw new SAXException("Unable to find DTD file : "
              + _dtd.getAbsolutePath());
    }
    log.debug("<<resolveEntity()");
    return ret;
  }

  //-------------------------------------------------------------------------
  /**
   * Adds a link relation to the source asset.
   */
  protected void addLink(Attributes attributes) throws ToolkitException
  {
    log.debug(">>addLink()");

    String src = attributes.getValue(ATTR_SRC);
    String dest = attributes.getValue(ATTR_DEST);
    String linkName = attributes.getValue(ATTR_LINK);
    String linkSeqStr = attributes.getValue("SEQ_NUM");
    String latestStr = attributes.getValue("FOLLOW_LATEST");
    
    int linkSeq = linkSeqStr == null ? 0 : Integer.parseInt(linkSeqStr);
    boolean latest = latestStr == null ? false : latestStr.equalsIgnoreCase("Y");

    if (log.isDebugEnabled())
    {
      log.debug("Processing link with src=" + src + ";" + "dest=" + dest
              + ";link=" + linkName ); 
    }

    // Lookup the reference object in the asset map using the entity name.
    AssetProxy srcAsset = (AssetProxy) _assetMap.get( _queryEntityToIdMap.get(src));
    if (srcAsset == null)
    {
      throw new ToolkitException(
              "Unable to find asset for entity reference " + src
              + " while processing links.");
    }

    AssetProxy destAsset = (AssetProxy) _assetMap.get(_queryEntityToIdMap.get(dest));
    if (destAsset == null)
    {
      throw new ToolkitException(
              "Unable to find asset for entity reference " + dest
              + " while processing links.");
    }

    LinkEndpoint link = null;
    
    if (linkSeqStr == null && latestStr == null) {
        link = new LinkEndpoint(destAsset, linkName);
    } else {
        link = new LinkEndpoint(destAsset, linkName, latest, linkSeq);
    }

    // Now add this link to the source asset
    srcAsset.addLink(link);
    log.debug("<<addLink()");
  }

    //-------------------------------------------------------------------------
  @Override
    public void startElement(String uri, String localName, String element, Attributes attributes)
        throws SAXException
  {
    if (log.isDebugEnabled())
    {
      log.debug(">>startElement()");
      log.debug("Element=" + uri + " ;" + "local=" + localName + " ;"
          + "element=" + element);
    }
    try
    {
      // Process the opening of an asset element
      if (element.equalsIgnoreCase(TAG_ASSET))
      {
        _currentAsset = createAssetProxy();
        log.debug("Created new asset.");
      }
      // Set the flag that indicates metadata is being read
      else if (element.equalsIgnoreCase(TAG_META))
      {
        _readMetadata = true;
        log.debug("Now reading metadata...");
      }
      // Set the flag that indicates content info is being read
      else if (element.equalsIgnoreCase(TAG_CONTENT))
      {
        _inContent = true;
        log.debug("Now reading content...");
      }
      // Actually processes read elements...
      else if (_readMetadata)
      {
        if (element.equalsIgnoreCase(ID_TABLE))
        {
          addUoisProperties(attributes);
        }
        else
        {
         addMetadataProperties(element, attributes);
        }
      }
      // process content file declarations
      else if (_inContent)
      {
        addContentFile(element, attributes);
      }
      // link handling - need to do this outside of asset
      // because of ordering.
      else if (element.equalsIgnoreCase(TAG_LINK))
      {
        addLink(attributes);
      }
    }
    catch (Exception e)
    {
      log.warn("An exeception occurred processing elements : " + e.getMessage());
      throw new SAXException(e);
    }

    log.debug("<<startElement()");
  }

  @Override
    public void error(SAXParseException e) throws SAXException
  {
    log.error("Parse error: " + e.getMessage() + ": Line=" + e.getLineNumber()
        + ",col=" + e.getColumnNumber(), e);

    super.error(e);
  }

  @Override
    public void warning(SAXParseException e) throws SAXException
  {
    log.warn("Parse warning: " + e.getMessage() + ": Line=" + e.getLineNumber()
        + ",col=" + e.getColumnNumber(), e);

    super.warning(e);
  }

  @Override
    public void fatalError(SAXParseException e) throws SAXException
  {
    log.error("Parse fatal error: " + e.getMessage() + ": Line="
        + e.getLineNumber() + ",col=" + e.getColumnNumber(), e);

    super.fatalError(e);
  }

  //-------------------------------------------------------------------------
  /**
   * Stores a processing instruction. It is attached to the next asset
   * completed by endElement(...).
   * @param target the target of the PI
   * @param data the data of the PI
   * @exception SAXException for errors encountered during a parse
   */
  @Override
    public void processingInstruction(String target, String data) throws SAXException
  {
    log.debug("PI: target=[" + target + "] data=[" + data + "]");
    _currentPI = new StringBuilder("<?").append(target).append(" ").append(data)
            .append("?>").toString();
  }

    //-------------------------------------------------------------------------
    /**
     * sets the $flag as control property flag of this parser.
     */
    public void setProperty(String flag, String value)
    {
        controlProperties.put(flag, value);
    }

    //-------------------------------------------------------------------------
    /**
     * gets the control property value linked to the $flag
     */
    public String getProperty(String flag)
    {
        return (String)controlProperties.get(flag);
    }

    //-------------------------------------------------------------------------
    /**
     * sets defaults for the control properties that are not set
     */
    private void setupProperties()
    {
        String value = getProperty(CF_RESOLVE_FILE_ENTITIES);
        if (null == value)
        {
            setProperty(CF_RESOLVE_FILE_ENTITIES, "true");
        }

      value = getProperty(CF_FILE_SEPARATOR_FOR_UNRESOLVED_FILE_ENTITIES);
      if (null == value)
      {
          setProperty(CF_FILE_SEPARATOR_FOR_UNRESOLVED_FILE_ENTITIES, File.separator);
      }
    }
}
