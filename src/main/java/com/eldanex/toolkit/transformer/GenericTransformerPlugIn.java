package com.eldanex.toolkit.transformer;

import com.eldanex.toolkit.asset.AssetProxy;
import com.eldanex.toolkit.asset.ContentReference;
import com.eldanex.toolkit.exception.ToolkitException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <b>Description</b><br>
 *   Implements the basics of a transformer. This class takes care of generic
 * operations such as creating assets and writing the output status file.
 * 
 */
public abstract class GenericTransformerPlugIn extends TransformerPlugIn
{
	/** Class logger */
	private static final Log log = 
		LogFactory.getLog(GenericTransformerPlugIn.class);

	/** Successful transformation code */
	protected static final int CODE_SUCCESS = 0;
	
	/** Failed transformation code */
	protected static final int CODE_FAILED = 1;
	
	/** Parameter used to distinguish master files in the input text file */
	protected static String PARAM_MASTER = "MASTER=";
	
	/** Parameter used to distinguish sub files in the input text file */
	protected static String PARAM_SUB = "SUB=";
	
	/** Original assets to transform */
	private AssetProxy[] _originalAssets = null;
	
	/** Transformed assets */
	private AssetProxy[] _transformedAssets = null;	

	/**
	 * Default constructor.
	 */
	public GenericTransformerPlugIn()
	{
		super();
		log.debug("--GenericTransformerPlugIn()");
	}
	
	/**
	 * The base initialize must run first, since getInputFile is only set by it. An IOException
	 * from reading the list is rethrown as a ToolkitException.
	 */
	public void initialize(String[] args) throws ToolkitException
	{
		log.debug("Starting transformer initialization...");
		super.initialize(args);
		log.debug("Reading assets from input file...");
		try
		{
			setOriginalAssets(createAssetProxies(super.getInputFile()));
		}
		catch(IOException ie)
		{
			throw new ToolkitException(ie);
		}
		log.debug("Assets set.");
		log.debug("Initialization complete.");
	}
	

	/**
	 * Creates asset proxies from the specificed TEAMS input file.
	 * 
	 * @param inputFile TEAMS input file
	 * @return asset proxies, or null if the input file lists no assets
	 * @throws IOException if an error occurs reading from the input file
	 */
	protected AssetProxy[] createAssetProxies(File inputFile) throws IOException
	{
		// Get the content files from the input file
		if (log.isDebugEnabled())
		{
			log.debug(">>createAssetProxies()");
			log.debug("Getting content files for " + inputFile.getAbsolutePath());
		}
		// Each line is matched by prefix: a MASTER= line opens a new asset and a SUB= line adds a
		// sub file to the asset opened by the most recent MASTER= line. Any other line is skipped.
		// Example: "MASTER=/a.tif", "SUB=/a1.tif", "MASTER=/b.tif" gives two assets, the first
		// with one sub file.
		BufferedReader reader = new BufferedReader(new FileReader(inputFile));
		String line = reader.readLine();
		ArrayList assets = new ArrayList();
		AssetProxy current = null;
		while(line != null)
		{
			if (log.isDebugEnabled()) { log.debug("Read line " + line); }
			if (line.startsWith(PARAM_MASTER))
			{
				// The path is everything after the prefix, including any trailing spaces. The
				// prefix match is case-sensitive.
				String path = line.substring(PARAM_MASTER.length());
				if (log.isDebugEnabled()) { log.debug("Found master file " + path); }
				current = new AssetProxy();
				current.addContentReference(
						new ContentReference(path, ContentReference.CONTENT_MASTER));
				assets.add(current);
			}
			else if (line.startsWith(PARAM_SUB))
			{
				String path = line.substring(PARAM_SUB.length());
				if (log.isDebugEnabled()) { log.debug("Found sub file " + path); }
				current.addContentReference(
						new ContentReference(path, ContentReference.CONTENT_SUB));
			}
			line = reader.readLine();
		}
		reader.close();
		
		log.debug("<<createAssetProxies()");
		// An input with no MASTER= lines yields null, not an empty array, so getOriginalAssets can
		// be null after initialize.
		if (assets.size() == 0) { return null; }
		return (AssetProxy[])assets.toArray(new AssetProxy[assets.size()]);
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
	
	
	/**
	 * Implementations should call setTransformedAssets before returning, so the success path can
	 * list the results.
	 */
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
			// This never throws. A failed write is only logged, so the driver's failure handling
			// finishes.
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
   		// FileOutputStream replaces any existing status file. The layout is "STATUS: <code>",
   		// BEGIN_LIST, one MASTER= line per asset followed by its SUB= lines, then END_LIST. This
   		// uses the same prefixes the input file is read with.
   		PrintWriter out = new PrintWriter(new FileOutputStream(super.getOutputStatusFile()));
   		out.print("STATUS: ");
   		out.println(statusCode);
   		out.println("BEGIN_LIST");
   		if (assets != null)
   		{
   			for (int i = 0; i < assets.length; i++)
   			{
   				AssetProxy ap = assets[i];
   				out.print(PARAM_MASTER);
   				// Every asset passed in must have a master file. Its sub files are optional, and a
   				// null array writes no SUB= lines.
   				out.println(ap.getMasterFile().getPath());
   				ContentReference[] subs = ap.getSubFiles();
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
