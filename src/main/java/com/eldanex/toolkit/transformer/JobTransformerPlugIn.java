package com.eldanex.toolkit.transformer;

import com.eldanex.toolkit.asset.AssetProxy;
import com.eldanex.toolkit.asset.ContentReference;
import com.eldanex.toolkit.exception.ToolkitException;
import com.eldanex.toolkit.xml.TeamsXmlParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.XMLReader;

/**
 * <b>Description</b><br>
 *   Extension of the transformer plug-in designed to provide
 * functionality specific to server side transformation components
 * 
 */
public abstract class JobTransformerPlugIn extends TransformerPlugIn
{
	/** Class logger */
	private static final Log log = 
		LogFactory.getLog(JobTransformerPlugIn.class);

   /** Location of the properties file */
   private static final String JOB_TRANSFORMER_PROPERTIES = 
   	"toolkit.transformer.job.properties";
   
	/** Successful transformation code */
	protected static final int CODE_SUCCESS = 0;
	
	/** Failed transformation code */
	protected static final int CODE_FAILED = 1;
	
	/** Parameter used to distinguish master files in the input text file */
	protected String PARAM_MASTER = "MASTER=";
	
	/** Parameter used to distinguish sub files in the input text file */
	protected String PARAM_SUB = "SUB=";
   
	/** Parameter used for the command line option to denote
	 * the xml file */
	protected String CMD_PARAM_XML = "-JOB_XML_FILE";
		
	/** Class name of the sax parser to parse the XML file */
	protected String XML_PARSER_CLASS = "org.apache.xerces.parsers.SAXParser";
	
	/** DTD location relative to $TEAMS_HOME */
	protected String RELATIVE_DTD_LOCATION = "/data/Tasset.dtd";

   /** XML file containing asset records */
   private File _xmlFile = null;
      
	/** Original assets to transform */
	private AssetProxy[] _originalAssets = null;
	
	/** Transformed assets */
	private AssetProxy[] _transformedAssets = null;	

   
   /**
    * Initializes the properties of this transformer then reads the 
    * XML file to load the content paths and properties of the assets
    * to transform.
    * @param args Arguments passed through command line
    */
   public void initialize(String[] args) throws ToolkitException
   {
   		// The order matters. Property overrides are applied before the XML file lookup and parsing
   		// because CMD_PARAM_XML, XML_PARSER_CLASS and RELATIVE_DTD_LOCATION are read afterwards.
   		log.debug("Starting transformer initialization...");
   		super.initialize(args);
   		
   		// Read properties
   		try
   		{
	   		// The relative resource name resolves against this class's package. Any failure,
	   		// including a missing resource, only logs a warning, and all defaults are kept.
	   		InputStream in = JobTransformerPlugIn.class.getResourceAsStream(
	   				JOB_TRANSFORMER_PROPERTIES);
	   		Properties p = new Properties();
	   		p.load(in);
	   		in.close();
	   		
	   		// Only fields declared on JobTransformerPlugIn itself are scanned, so protected String
	   		// fields added by subclasses are never overridden. The key is the field name: a key
	   		// XML_PARSER_CLASS replaces that field's value, and absent keys keep the current
	   		// value.
	   		Field[] fields = JobTransformerPlugIn.class.getDeclaredFields();
	   		if (log.isDebugEnabled()) { log.debug("Found fields " + fields.length); }
	   		for (int i = 0; i < fields.length; i++)
	   		{
	   			Field f = fields[i];
	   			// Make sure that this field is a protected String
	   			if (Modifier.isProtected(f.getModifiers())
	   					&& f.getType().getName().equals("java.lang.String"))
	   			{
	   				String name = f.getName();
		   			String value = (String)f.get(this);
		   			value = p.getProperty(name, value);
		   			f.set(this, value);
		   			if (log.isInfoEnabled()) { log.info("Set " + name + " = " + value); }
	   			}
	   		}
   		}
   		catch(Exception e)
   		{
   			log.warn("Unable to load properties from file : " + e.getMessage());
   		}
   		
   		// The value is the token right after the flag; a flag with no token after it is ignored.
   		// If the flag appears more than once, the last occurrence wins.
   		for (int i = 0; i < args.length; i++) 
   		{
   			if (CMD_PARAM_XML.equals(args[i]) && i + 1 < args.length)
   			{
   				_xmlFile = new File(args[i + 1]);
   				if (log.isDebugEnabled()) 
   				{ log.debug("Set xml file to " + _xmlFile.getAbsolutePath()); }
   			}
   		}
   		
   		// If the xml file is not set yet, look in the working directory
   		if (_xmlFile == null)
   		{
   			log.debug("No xml file specified. Look for it in the working directory...");
   			File[] files = super.getWorkingDirectory().listFiles();
   			if (files != null)
   			{
	   			for (int i = 0; i < files.length; i++)
	   			{
	   				if (files[i].getName().endsWith(".xml"))
	   				{
	   					_xmlFile = files[i];
	   					if (log.isDebugEnabled())
	   					{ log.debug("Set xml file to " + _xmlFile.getAbsolutePath()); }
	   					break;
	   				}
	   			}
   			}
   		}
   		
   		if (_xmlFile == null)
   		{
   			throw new ToolkitException("Unable to locate XML file.");
   		}
   		
   		log.debug("Reading assets from xml file...");
   		setOriginalAssets(getAssets(_xmlFile));
   		log.debug("Assets set.");
   		log.debug("Initialization complete.");
   }
   

	/**
	 * Creates asset proxies from the specificed TEAMS xml file.
	 * 
	 * @param xmlFile TEAMS input file
	 * @return asset proxies
	 * @throws ToolkitException if TEAMS_HOME is not set, the parser cannot
	 *         be created or the asset proxies cannot be created
	 */
	protected AssetProxy[] getAssets(File xmlFile) throws ToolkitException
	{
		log.debug("Getting assets from xml file...");
		// TEAMS_HOME is read as a Java system property, not an environment variable. The DTD path
		// is plain concatenation, for example "/opt/t" + "/data/Tasset.dtd" gives
		// "/opt/t/data/Tasset.dtd".
		String teamsHome = System.getProperty("TEAMS_HOME");
		if (teamsHome == null)
		{
			throw new ToolkitException("TEAMS_HOME system property is not set.");
		}
		
		File dtd = new File(teamsHome + RELATIVE_DTD_LOCATION);
		log.debug("DTD set to " + dtd.getAbsolutePath());
		XMLReader parser = null;
		try
		{
			// The parser is loaded by class name so the properties file can replace it. Any
			// failure becomes a ToolkitException carrying only the message.
			parser = (XMLReader)Class.forName(XML_PARSER_CLASS).newInstance();
			// The toolkit's own processing instruction target, TEAMS:CommandScript, holds a colon.
			parser.setFeature("http://xml.org/sax/features/namespaces", false);
		}
		catch(Exception e)
		{
			throw new ToolkitException("Unable to instantiate parser : " + e.getMessage());
		}
		TeamsXmlParser tParser = new TeamsXmlParser();
		tParser.initialize();
		log.debug("Starting XML parse...");
		return tParser.parseXmlDocument(xmlFile, getWorkingDirectory(), 
					parser, dtd);
	}

   
   /**
    * Changing the XML file after initialize does not reload the original assets.
    */
   protected void setXmlFile(File xml)
   {
   	_xmlFile = xml;
   }
   
   
   protected File getXmlFile()
   {
   	return _xmlFile;
   }

	/**
	 * Sets the original asset array.
	 * 
	 * @param assets original asset array
	 */
	protected void setOriginalAssets(AssetProxy[] assets)
	{
		_originalAssets = assets;
	}
	
	
	/**
	 * Returns the array of original assets that this transformer is to process.
	 * 
	 * @return original assets
	 */
	protected AssetProxy[] getOriginalAssets()
	{
		return _originalAssets;
	}
	
	
	/**
	 * Sets the array of transformed assets.
	 * 
	 * @param assets transformed asset array
	 */
	protected void setTransformedAssets(AssetProxy[] assets)
	{
		_transformedAssets = assets;
	}
	
	
	/**
	 * Returns the array of transformed assets. If this value is null when 
	 * processSuccessfulTransformation is called, then the output status file
	 * will indicate that transformation was successful but no assets were
	 * transformed.
	 * 
	 * @return transformed asset array
	 */
	protected AssetProxy[] getTransformedAssets()
	{
		return _transformedAssets;
	}
	
	
	public abstract void transform() throws ToolkitException;
	
	
	/**
	 * <b>Description</b><br>
	 *   Writes the output status file for a successful transformation, listing
	 * the assets set via the setTransformedAssets method.
	 * <br><br>
	 * <b>Notes</b>
	 *   The default implementation uses the writeStatusFile to write out
	 * the status file.
	 * @see TransformerPlugIn#processSuccessfulTransformation()
	 * @see #writeStatusFile(int, AssetProxy[])
	 * @see #setTransformedAssets(AssetProxy[])
	 */
	public void processSuccessfulTransformation() throws ToolkitException
	{
		log.debug("Processing successful transformation...");
		try
		{
			// A null transformed-asset array still writes status 0 with an empty list.
			writeStatusFile(CODE_SUCCESS, getTransformedAssets());
		}
		catch(IOException ie)
		{
			log.error("An error occurred writing the status file : " 
					+ ie.getMessage());
			throw new ToolkitException(
					"An error occurred writing the status file : "
					+ ie.getMessage());
		}
		log.debug("Transformation processing complete.");
	}
	
	
	/**
	 * <b>Description</b><br>
	 *   Writes the output status file. This method writes a status code of
	 * 1 to the output status file.
	 * @see TransformerPlugIn#processFailedTransformation()
	 * @see #writeStatusFile(int, AssetProxy[])
	 */
	public void processFailedTransformation()
	{
		log.debug("Processing failed transformation...");
		try
		{
			// This never throws; a failed write is only logged.
			writeStatusFile(CODE_FAILED, null);
		}
		catch(IOException ie)
		{
			log.error("Unable to write the status file : " + ie.getMessage());
		}
		log.debug("Transformation processing complete.");
	}

   
   /**
    * Writes a TEAMS output file for transformer framework
    * @param statusCode Status code (0 or 1)
    * @param assets Assets to write
    * @throws IOException
    * @see #CODE_SUCCESS
    * @see #CODE_FAILED
    * @see #PARAM_MASTER
    * @see #PARAM_SUB
    */
   public void writeStatusFile(int statusCode, AssetProxy[] assets) throws IOException
   {
   		log.info("Writing status file...");
   		// PARAM_MASTER and PARAM_SUB are instance values here, so a property override also changes
   		// the prefixes written to the status file.
   		PrintWriter out = new PrintWriter(new FileOutputStream(super.getOutputStatusFile()));
   		out.print("STATUS: ");
   		out.println(statusCode);
   		out.println("BEGIN_LIST");
   		if (assets != null)
   		{
   			for (int i = 0; i < assets.length; i++)
   			{
   				AssetProxy ac = assets[i];
   				out.print(PARAM_MASTER);
   				out.println(ac.getMasterFile().getPath());
   				ContentReference[] subs = ac.getSubFiles();
   				if (subs != null)
   				{
   					for (int j = 0; j < subs.length; j++)
   					{
   						out.print(PARAM_SUB);
   						out.println(subs[j].getPath());
   					}
   				}
   			}
   		}
   		out.println("END_LIST");
   		out.close();
   		// PrintWriter keeps write errors to itself until asked.
   		if (out.checkError())
   		{
   			throw new IOException("Unable to write the status file " + super.getOutputStatusFile());
   		}
   		log.info("Status file written.");
   }

}
