package com.eldanex.toolkit.transformer;

import com.eldanex.toolkit.asset.AssetProxy;
import com.eldanex.toolkit.asset.ContentReference;
import com.eldanex.toolkit.exception.ToolkitException;
import com.eldanex.toolkit.xml.TeamsXmlWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <b>Description</b><br>
 *   Implements the basics of an import transformer. This class takes care of generic
 * operations such as creating assets and writing the output status file.
 * 
 */
public abstract class ImportTransformerPlugIn extends TransformerPlugIn
{
	/** Class logger */
	private static final Log log = 
		LogFactory.getLog(ImportTransformerPlugIn.class);

	/** Successful transformation code */
	protected static final int CODE_SUCCESS = 0;
	
	/** Failed transformation code */
	protected static final int CODE_FAILED = 1;
	
	/** Prefix to use for the XML file name */
	protected static final String XML_PREFIX = "importtransformerxml";
	
	/** Original asset to transform */
	private AssetProxy _originalAsset = null;
	
	/** Transformed asset */ 
	private AssetProxy _transformedAsset = null;	

	/** Thumbnail of the original asset. Set by subclasses. */
	private File _thumbnail = null;
	
	/** Screen resolution version of the original asset. Set by subclasses. */
	private File _screenRes = null;

	/** Mime type of the original asset. Set by subclasses. */
	private String _originalMimeType = null;
	
	/** Mime type of the thumbnail and screen resolution versions of the asset. 
	 * Set by subclasses. */
	private String _previewMimeType = null;

	
	/**
	 * Here the input file itself is the single original asset. It is wrapped by absolute path with
	 * no sub files and is not read.
	 */
	public void initialize(String[] args) throws ToolkitException
	{
		log.info("Starting transformer initialization...");
		super.initialize(args);
		log.info("Building AssetProxy...");
		AssetProxy asset = new AssetProxy();
		asset.addContentReference(
				new ContentReference(super.getInputFile().getAbsolutePath()));
		setOriginalAsset(asset);
		log.info("AssetProxy set. Initialization complete.");
	}	


	/**
	 * Sets the original asset.
	 * 
	 * @param asset original asset
	 */
	protected void setOriginalAsset(AssetProxy asset)
	{
		_originalAsset = asset;
	}
	
	
	/**
	 * Returns the original asset that this transformer is to process.
	 * 
	 * @return original asset
	 */
	protected AssetProxy getOriginalAsset()
	{
		return _originalAsset;
	}
	
	
	/**
	 * Sets the transformed asset.
	 * 
	 * @param asset transformed asset
	 */
	protected void setTransformedAsset(AssetProxy asset)
	{
		_transformedAsset = asset;
	}
	
	
	/**
	 * Returns the transformed asset. If this value is null when 
	 * processSuccessfulTransformation is called, that method throws an
	 * exception.
	 * 
	 * @return transformed asset
	 */
	protected AssetProxy getTransformedAsset()
	{
		return _transformedAsset;
	}
	

	/**
	 * Sets the thumbnail file.
	 * 
	 * @param thumbnail thumbnail file
	 */
	protected void setThumbnail(File thumbnail)
	{
		_thumbnail = thumbnail;
	}
	
	
	/**
	 * Returns the thumbnail for the original asset.
	 * 
	 * @return thumbnail file
	 */
	protected File getThumbnail()
	{
		return _thumbnail;
	}
	

	/**
	 * Sets the screen resolution file.
	 * 
	 * @param screen screen resolution file
	 */
	protected void setScreenRes(File screen)
	{
		_screenRes = screen;
	}
	
	
	/**
	 * Returns the screen resolution file.
	 * 
	 * @return screen resolution
	 */
	protected File getScreenRes()
	{
		return _screenRes;
	}


	/**
	 * Sets the original mime type.
	 * 
	 * @param mime mime type
	 */
	protected void setOriginalMimeType(String mime)
	{
		_originalMimeType = mime;
	}
	
	/**
	 * Returns the mime type for the original asset.
	 * 
	 * @return mime type
	 */
	protected String getOriginalMimeType()
	{
		return _originalMimeType;
	}


	/**
	 * Sets the preview mime type.
	 * 
	 * @param mime mime type
	 */
	protected void setPreviewMimeType(String mime)
	{
		_previewMimeType = mime;
	}
	
	
	/**
	 * Gets the preview mime type.
	 * 
	 * @return mime type
	 */
	protected String getPreviewMimeType()
	{
		return _previewMimeType;
	}
	
	
	/**
	 * Implementations must call setTransformedAsset. They may also set the thumbnail, screen file
	 * and mime types; any left unset are written as empty entries.
	 */
	public abstract void transform() throws ToolkitException;
	
	
	/**
	 * <b>Description</b><br>
	 *   Writes the XML file and the output status file for a successful
	 * transformation. The transformed asset must be set via the
	 * setTransformedAsset method.
	 * <br><br>
	 * <b>Notes</b>
	 *   The default implementation uses the writeStatusFile to write out
	 * the status file.
	 * @see TransformerPlugIn#processSuccessfulTransformation()
	 * @see #writeStatusFile(int, File, File, File, String, String)
	 * @see #setTransformedAsset(AssetProxy)
	 */
	public void processSuccessfulTransformation() throws ToolkitException
	{
		log.debug("Processing successful transformation...");
		AssetProxy asset = getTransformedAsset();
		// A missing transformed asset counts as a failure here. This differs from the list-based
		// plug-ins, which write an empty success list.
		if (asset == null)
		{
			throw new ToolkitException("Unable to find transformed asset.");
		}
		AssetProxy[] assets = new AssetProxy[]{ asset };
		// The name is the prefix, the current time in milliseconds and ".xml". For example, 1234
		// ms gives importtransformerxml1234.xml. Two calls in the same millisecond in one working
		// directory get the same name.
		String xmlName = new StringBuffer(XML_PREFIX)
			.append(System.currentTimeMillis()).append(".xml").toString();
		File xmlFile = new File(getWorkingDirectory(), xmlName);
		try
		{
			// The XML file is written before the status file because the status file names it
			// under META_FILE. An IOException from either write becomes a ToolkitException, so the
			// driver then calls processFailedTransformation, which replaces the status file with a
			// failure status.
			writeXmlFile(xmlFile, assets);
			log.debug("XML file written. Writting status file...");
			writeStatusFile(CODE_SUCCESS, getThumbnail(), getScreenRes(), 
					xmlFile, getOriginalMimeType(), getPreviewMimeType());
		}
		catch(IOException ie)
		{
			log.error("An error occurred writing the xml file or the status file : " 
					+ ie.getMessage());
			throw new ToolkitException(
					"An error occurred writing the xml file or the status file : "
					+ ie.getMessage());
		}
		log.debug("Transformation processing complete.");
	}
	
	
	/**
	 * <b>Description</b><br>
	 *   Writes the output status file. This method writes a status code of
	 * 1 to the output status file.
	 * @see TransformerPlugIn#processFailedTransformation()
	 * @see #writeStatusFile(int, File, File, File, String, String)
	 */
	public void processFailedTransformation()
	{
		log.debug("Processing failed transformation...");
		try
		{
			// On failure every entry is empty, but the key layout stays the same as on success.
			writeStatusFile(CODE_FAILED, null, null, null, null, null);
		}
		catch(IOException ie)
		{
			log.error("Unable to write the status file : " + ie.getMessage());
		}
		log.debug("Transformation processing complete.");
	}

   
   /**
    * Write the xml file for this transformation
    * @param xmlFile XML file
    * @param assets Assets to write
    * @throws IOException
    */
   public void writeXmlFile(File xmlFile, AssetProxy[] assets) 
   	throws ToolkitException, IOException
   {
   		log.debug("Writing xml file " + xmlFile.getAbsolutePath());
   		TeamsXmlWriter builder = new TeamsXmlWriter();
   		// The writer is given the absolute path, so the file lands in the working directory
   		// whatever the process's current directory is.
   		builder.writeTransformerXmlFile(xmlFile.getAbsolutePath(), assets);
   		log.debug("XML file written.");
   }
   
   
   /**
    * Writes a TEAMS output file for transformer framework
    * @param statusCode Status code
    * @param thumbFile Thumbnail file
    * @param screenFile Screen resolution file
    * @param xmlFile Xml file
    * @param originalMimeType Original mime type
    * @param previewMimeType Screen resolution and thumbnail mime type
    * @throws IOException
    * @see #CODE_SUCCESS
    * @see #CODE_FAILED
    */
   public void writeStatusFile(int statusCode, File thumbFile, File screenFile, 
   	File xmlFile, String originalMimeType, String previewMimeType) throws IOException
   {
   		log.debug("Writing status file...");
   		// The layout is a status line, BEGIN_LIST, five KEY=value lines in fixed order, then
   		// END_LIST. A null value is written as an empty string, so every key is always present.
   		// Paths are written as absolute paths.
   		PrintWriter out = new PrintWriter(
   				new FileOutputStream(super.getOutputStatusFile()));
   		out.print("STATUS: ");
   		out.println(statusCode);
   		out.println("BEGIN_LIST");
   		out.print("THUMB_FILE=");
   		out.println((thumbFile == null ? "" : thumbFile.getAbsolutePath()));
   		out.print("SCREEN_FILE=");
   		out.println((screenFile == null ? "" : screenFile.getAbsolutePath()));
   		out.print("META_FILE=");
   		out.println((xmlFile == null ? "" : xmlFile.getAbsolutePath()));
   		out.print("MIME_ORIGINAL=");
   		out.println((originalMimeType == null ? "" : originalMimeType));
   		out.print("MIME_THUMB_AND_SCREEN=");
   		out.println((previewMimeType == null ? "" : previewMimeType));
   		out.println("END_LIST");
   		out.close();
   		// PrintWriter keeps write errors to itself until asked.
   		if (out.checkError())
   		{
   			throw new IOException("Unable to write the status file " + super.getOutputStatusFile());
   		}
   		log.debug("Status file written.");
   }

}
