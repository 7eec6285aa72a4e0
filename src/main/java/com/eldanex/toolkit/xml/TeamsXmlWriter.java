package com.eldanex.toolkit.xml;

import com.eldanex.toolkit.asset.AssetProxy;
import com.eldanex.toolkit.asset.ContentReference;
import com.eldanex.toolkit.exception.RuntimeToolkitException;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generates an XML file for TEAMS Uploader.<p>
 *
 * Example:<p>
 *
 * <pre>
 *    TeamsXmlWriter xmlWriter = new TeamsXmlWriter();
 *
 *    xmlWriter.writeXmlFile(filename, assets, true)    // use default formatter
 *    xmlWriter.writeXmlFile(filename, assets, true, new CustomTeamsXmlFormatter());     // use custom formatter
 * </pre>
 *
 * @see AssetProxy
 * @see TeamsXmlFormatter
 */
public class TeamsXmlWriter
{

//vars========================================================================

    private static final Log log = LogFactory.getLog(TeamsXmlWriter.class);

    //path fragments rejected by verifyFilePathForDataTraversal
    private static final String[] invalidDirectoryPath = new String[] {
      "..\\",//Windows parent directory
      "../",//Unix like OS parent directory
      ".\\",//Windows current directory
      "./",//Unix like OS current directory
    };

    /**
     * XML file header.
     */
    protected static String XML_HEADER =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
      "  <!DOCTYPE TEAMS_ASSET_FILE PUBLIC \"-//TEAMS//DTD asset and link file//EN\" \"Tasset.dtd\" [\n";

    /**
     * Import processing instruction for attaching content
     *
     */
    protected static String ATTACH_CONTENT_TAG = "<?TEAMS:CommandScript command='asset:import'?>\n";


    /**
     * Number of spaces for each indent level
     */
    protected int _indentSize = 2;


    /**
     * Offset of leftmost indent, used for the entity declarations.
     */
    protected int _indentOffset = 2;


    /**
     * String of spaces for current indent
     */
    private String _indentString = null;




//public methods==============================================================

    /**
     * Sets number of spaces for each indent level and the leftmost offset.
     *
     * Defaults: size = 2, offset = 2.
     */
    public void setIndent(int size, int offset)
    {
        // Element lines are indented by level * size. Entity lines use only the offset.
        _indentSize = size;
        _indentOffset = offset;
    }

    /**
     * Returns a string of the specified number of spaces.
     */
    protected String getIndentString(int num)
    {
        // A zero count returns "" and leaves the cached string as it is.
        if (num == 0) return "";

        // Only the string for the last requested length is cached, so alternating counts such as
        // 4, 6, 4 rebuild it on every call. A negative num fails in new char[num] with
        // NegativeArraySizeException.
        if (_indentString == null || num != _indentString.length()) {
            char[] tmp = new char[num];
            Arrays.fill(tmp, ' ');
            _indentString = new String(tmp);
        }

        return _indentString;
    }



    /**
     * Writes the query entity for an asset and, unless the asset is reference
     * only, its content entities.
     */
    protected void writeAssetEntities(AssetProxy asset,
            OutputStream out,
            TeamsXmlFormatter xmlFormatter,
            HashMap entityIds)
                                     throws IOException
    {
        //entity placeholders
        if (log.isDebugEnabled()) log.debug(">>writeAssetEntities()");
        // The entity id is the key into entityIds. Without it no entity name can be found, so the
        // asset is rejected.
        final String id = asset.getXmlEntityId();
        if (id == null)
            throw new RuntimeToolkitException("Invalid asset proxy - no PO_REFERENCE or UOI_ID value set.");

        final String entityName = (String) entityIds.get(id);
        // An id missing from the map only logs a warning, and content entities are still written
        // below with a null entityName.
        if (entityName != null) {
            // Asset ids are queried by the UOI_ID field, and anything else by the PO_REFERENCE
            // field.
            final String elementField = (asset.isXmlEntityIdAnAssetId()) ? AssetProxy.UOI_ID_FIELD_NAME : AssetProxy.PO_REFERENCE_FIELD_NAME;
            out.write(getIndentString(_indentOffset).getBytes("UTF-8"));
            out.write(xmlFormatter.getQueryEntity(entityName, "UOIS", elementField, id).getBytes("UTF-8"));
            out.write("\n".getBytes("UTF-8"));
        }
        else {
            log.warn("No entity name found for proxy id " + id);
        }

        //write content
        if (!asset.useReferenceOnly()) {
            // Content entities need a master file. Without one, sub files and renditions are not
            // written either.
            ContentReference master = asset.getMasterFile();
            if (master != null) {
                ContentReference[] subs = asset.getSubFiles();
                ContentReference[] renditions = asset.getRenditions();

                if (log.isDebugEnabled()) log.debug("Content found. Processing content entities...");
                out.write(xmlFormatter.getContentEntities(_indentOffset, master, subs, renditions, entityName).getBytes("UTF-8"));
                if (log.isDebugEnabled()) log.debug("Wrote content entities");
            }
            else {
                if (log.isDebugEnabled()) log.debug("No master file found. Skipping content entities.");
            }
        }
        if (log.isDebugEnabled()) log.debug("<<writeAssetEntities()");
    }




    /**
     * Creates an XML file containing asset metadata and links, writing the
     * XML to a file.
     *
     * Uses a default TeamsXmlFormatter to format the metadata and link fields.
     *
     * Example:
     *
     * <pre>
     * AssetProxy[] assets;
     * writeXmlFile(filePath, assets, true);
     * </pre>
     *
     * Note: Entity names can be any string that does not contain the space character
     * (0x20). The regular expressions used to identify entity names in content file
     * paths will fail if spaces are used.
     */
    public void writeXmlFile(String filePath,
                             AssetProxy[] assets,
                             boolean attachContent)
    	throws IOException
    {
    	 writeXmlFile(filePath, assets, attachContent, new TeamsXmlFormatter());
    }


    /**
     * Creates an XML file containing only asset metadata (no entities, content
     * or links), using a default TeamsXmlFormatter.
     *
     * Example:
     *
     * <pre>
     * AssetProxy[] assets;
     * writeTransformerXmlFile(filePath, assets);
     * </pre>
     *
     */
    public void writeTransformerXmlFile(String filePath,
    		AssetProxy[] assets) throws IOException {
    	writeTransformerXmlFile(filePath, assets, new TeamsXmlFormatter());
    }
    
    public void writeTransformerXmlFile(String filePath,
    		AssetProxy[] assets,
            TeamsXmlFormatter xmlFormatter)
      throws IOException
    {
    	if (log.isDebugEnabled()) log.debug(">>writeTransformerXmlFile()");
    	if (assets == null) {
            throw new IOException("No data found to write.");
        }
    	
    	if (log.isInfoEnabled()) log.info("Writing XML to " + filePath);
    	
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8"));
        //Write Header
        out.write(XML_HEADER);

        //close the DTD internal subset (no entities are declared here)
        int level = 0;
        // XML_HEADER ends by opening the DTD internal subset with "[". This closes it empty,
        // because no entities are declared in a transformer file.
        out.write(getIndentString(_indentOffset));
        out.write("]>\n");

        //All the assets
        level = 0;
        // Element indents are level * _indentSize spaces from here, for example 8 at level 4.
        out.write(getIndentString(level * _indentSize));
        out.write("<TEAMS_ASSET_FILE>\n");
        level = 1;
        out.write(getIndentString(level * _indentSize));
        out.write("<ASSETS>\n");
        for (int i=0; i < assets.length; i++) {
    
            // Reference-only assets produce no ASSET element here.
            if (assets[i].useReferenceOnly()) {
                if (log.isDebugEnabled()) log.debug("Asset is reference only - skipping metadata write: " + assets[i].getXmlEntityId());
            }
       
            else {
            	if (log.isDebugEnabled()) log.debug("Processing asset metadata section.");
                level = 2;
                out.write(getIndentString(level * _indentSize));
                out.write("<ASSET>\n");
                level = 3;
                out.write(getIndentString(level * _indentSize));
                out.write("<METADATA>\n");
                /** The Metadata Xml */
                level = 4;
                out.write(xmlFormatter.getMetadataXml(level*_indentSize, _indentSize, assets[i]));
                level = 3;
                out.write(getIndentString(level * _indentSize));
                out.write("</METADATA>\n");
                out.flush();
                out.write(getIndentString(level * _indentSize));
                // A transformer file always has an empty CONTENT element and an empty LINKS
                // element.
                out.write("<CONTENT/>\n");
                level = 2;
                out.write(getIndentString(level * _indentSize));
                out.write("</ASSET>\n");
            }
        }
        level = 1;

        out.write(getIndentString(level * _indentSize));
        out.write("</ASSETS>\n");
        out.write(getIndentString(level * _indentSize));
        out.write("<LINKS/>\n");

        level = 0;
        out.write(getIndentString(level * _indentSize));
        out.write("</TEAMS_ASSET_FILE>\n");
        out.close();

        if (log.isDebugEnabled()) log.debug("<<writeTransformerXmlFile()");

    	
    }

    
    /**
     * Creates an XML file containing asset metadata and links, writing the
     * XML to the given file after checking the path for traversal characters.
     *
     * Optionally, content can be attached to each asset, using the TEAMS Uploader
     * Asset Import Service.
     *
     * Uses TeamsXmlFormatter to format the metadata and link fields.
     *
     * Example:
     *
     * <pre>
     * AssetProxy[] assets;
     * TeamsXmlFormatter f = new TeamsXmlFormatter();
     * writeXmlFile(filePath, assets, true, f);
     * </pre>
     */
    public void writeXmlFile(String filePath,
                             AssetProxy[] assets,
                             boolean attachContent,
                             TeamsXmlFormatter xmlFormatter)
                                                            throws IOException
    {
    	if (log.isInfoEnabled()) log.info("Writing XML to " + filePath);
        // The file is opened at the decoded path that the check returns.
        OutputStream out = new BufferedOutputStream( new FileOutputStream( verifyFilePathForDataTraversal(filePath) ) );
        
        // writeXmlContent closes the stream and with it the file; the finally closes it when
        // writing fails part way.
        try {
            writeXmlContent(out, assets, attachContent, xmlFormatter);
        } finally {
            out.close();
        }
    }


    

    /**
     * Creates an XML file containing asset metadata and links, writing the
     * content to an OutputStream, with content attached.
     *
     * Uses a default TeamsXmlFormatter to format the metadata and link fields.
     *
     * Example:
     *
     * <pre>
     * OutputStream out = System.out;
     * AssetProxy[] assets;
     * writeXmlContent(out, assets);
     * </pre>
     */
    public void writeXmlContent(OutputStream out,
                                AssetProxy[] assets)
                                                    throws IOException
    {
        writeXmlContent(out, assets, true, new TeamsXmlFormatter());
    }




    /**
     * Creates an XML file containing asset metadata and links, writing the
     * content to an OutputStream. The stream is closed afterwards.
     *
     * Optionally, content can be attached to each asset, using the TEAMS Uploader
     * Asset Import Service.
     *
     * Uses TeamsXmlFormatter to format the metadata and link fields.
     *
     * Example:
     *
     * <pre>
     * OutputStream out = System.out;
     * AssetProxy[] assets;
     * TeamsXmlFormatter f = new TeamsXmlFormatter();
     * writeXmlContent(out, assets, true, f);
     * </pre>
     *
     * Note: Entity names can be any string that does not contain the space character
     * (0x20). The regular expressions used to identify entity names in content file
     * paths will fail if spaces are used.
     */
    public void writeXmlContent(OutputStream out,
                                AssetProxy[] assets,
                                boolean attachContent,
                                TeamsXmlFormatter xmlFormatter)
                                                               throws IOException
    {
        if (log.isDebugEnabled()) log.debug(">>writeXmlFile()");



        if (assets == null) {
            throw new IOException("No data found to write.");
        }

        // write header
        out.write(XML_HEADER.getBytes("UTF-8"));

        //for each entity define our DTD Entity
        int level = 0;


        if (log.isDebugEnabled()) log.debug("Number of assets to process: " +  assets.length);

        // This map is built before anything else is written, so every entity declaration and every
        // link below can look up names for any asset in the array. Both the PO reference and the
        // asset id are keys, so an asset can be referred to by either. A repeated id replaces the
        // earlier entry.
        HashMap entityIds = new HashMap(assets.length);


        for (int i=0; i < assets.length; i++) {
            String po = assets[i].getPoReference();
            if (po != null) {
                entityIds.put(po, xmlFormatter.getQueryEntityName(po));
            }
            String assetId = assets[i].getAssetId();
            if (assetId != null) {
                entityIds.put(assetId, xmlFormatter.getQueryEntityName(assetId));
            }

        }

        // All entity declarations must come before the "]>" below, which ends the DTD internal
        // subset that XML_HEADER opens with "[".
        for (int i=0; i < assets.length; i++) {
            writeAssetEntities(assets[i], out, xmlFormatter, entityIds);
            out.flush();
        }

        out.write(getIndentString(_indentOffset).getBytes("UTF-8"));
        out.write("]>\n".getBytes("UTF-8"));

        //All the assets
        level = 0;
        // From here on element indents are level * _indentSize spaces, for example 6 at level 3.
        out.write(getIndentString(level * _indentSize).getBytes("UTF-8"));
        out.write("<TEAMS_ASSET_FILE>\n".getBytes("UTF-8"));
        level = 1;
        out.write(getIndentString(level * _indentSize).getBytes("UTF-8"));
        out.write("<ASSETS>\n".getBytes("UTF-8"));

        for (int i=0; i < assets.length; i++) {

            // Reference-only assets get no ASSET element, but they still get their links, because
            // the link loop covers every asset.
            if (assets[i].useReferenceOnly()) {
                if (log.isDebugEnabled()) log.debug("Asset is reference only - skipping asset write: " + assets[i].getXmlEntityId());
            }

            else {
		// An asset's own processing instruction replaces ATTACH_CONTENT_TAG, so at most one of the
		// two is written before each ASSET element.
		String currentPI = assets[i].getProcessingInstruction();
		if (currentPI != null) {
			level = 1;
			out.write( getIndentString(level * _indentSize).getBytes("UTF-8") );
			out.write( (currentPI + "\n").getBytes("UTF-8") );
		} 
		else if (attachContent) {
                    out.write(getIndentString(level * _indentSize).getBytes("UTF-8"));
                    out.write(ATTACH_CONTENT_TAG.getBytes("UTF-8"));
                }
      		 		

                if (log.isDebugEnabled()) log.debug("Processing asset metadata section.");
                level = 2;
                out.write(getIndentString(level * _indentSize).getBytes("UTF-8"));
                out.write("<ASSET>\n".getBytes("UTF-8"));
                level = 3;
                out.write(getIndentString(level * _indentSize).getBytes("UTF-8"));
                out.write("<METADATA>\n".getBytes("UTF-8"));
                /** The Metadata Xml */
                level = 4;
                out.write(xmlFormatter.getMetadataXml(level*_indentSize, _indentSize, assets[i]).getBytes("UTF-8"));
                level = 3;
                out.write(getIndentString(level * _indentSize).getBytes("UTF-8"));
                out.write("</METADATA>\n".getBytes("UTF-8"));
                out.flush();


                out.write(getIndentString(level * _indentSize).getBytes("UTF-8"));
                // CONTENT is always written, and it stays empty when there is no master file.
                out.write("<CONTENT>\n".getBytes("UTF-8"));
                level = 4;
                ContentReference master = assets[i].getMasterFile();
                if (master != null) {
                    // This uses the same entity id as the DTD declarations, so content elements
                    // refer to the names declared above. It gives null if the id was not in the
                    // map.
                    String id = (String) entityIds.get(assets[i].getXmlEntityId());
                    ContentReference[] subs = assets[i].getSubFiles();
                    ContentReference[] renditions = assets[i].getRenditions();

                    //get content element (includes thumbnail, etc.)
                    out.write(xmlFormatter.getContentElements(level * _indentSize, master, subs, renditions, id).getBytes("UTF-8"));
                    out.write("\n".getBytes("UTF-8"));
                    if (log.isDebugEnabled()) log.debug("Wrote content elements");
                }
                else {
                    if (log.isDebugEnabled()) log.debug("No master file found. Skipping content elements.");
                }
                level = 3;
                out.write(getIndentString(level * _indentSize).getBytes("UTF-8"));
                out.write("</CONTENT>\n".getBytes("UTF-8"));
                level = 2;
                out.write(getIndentString(level * _indentSize).getBytes("UTF-8"));
                out.write("</ASSET>\n".getBytes("UTF-8"));
            }

        }
        level = 1;
        out.write(getIndentString(level * _indentSize).getBytes("UTF-8"));
        out.write("</ASSETS>\n".getBytes("UTF-8"));

        //Write all of the Links
        out.write(getIndentString(level * _indentSize).getBytes("UTF-8"));
        out.write("<LINKS>\n".getBytes("UTF-8"));
        level = 2;
        for (int i=0; i < assets.length; i++) {
            // This runs for every asset, reference-only ones included.
            Iterator links = assets[i].linksIterator();

            String name = xmlFormatter.getQueryEntityName(assets[i].getXmlEntityId());

            // The formatter gets entityIds to resolve link targets to declared entity names.
            out.write(xmlFormatter.getLinks(level * _indentSize, links, name, entityIds).getBytes("UTF-8"));

            if (log.isDebugEnabled()) log.debug("Wrote links for asset. Entity = " + name);
        }
        level = 1;
        out.write(getIndentString(level * _indentSize).getBytes("UTF-8"));
        out.write("</LINKS>\n".getBytes("UTF-8"));

        level = 0;
        out.write(getIndentString(level * _indentSize).getBytes("UTF-8"));
        out.write("</TEAMS_ASSET_FILE>\n".getBytes("UTF-8"));
        out.flush();
        // The caller's stream is closed here, even when it is System.out as in the examples.
        out.close();



        if (log.isDebugEnabled()) log.debug("XML file written successfully.");

        if (log.isDebugEnabled()) log.debug("<<writeXmlFile()");

    }



	/**
	 * URL-decodes the path and rejects it if it is null or contains a
	 * parent or current directory fragment.
	 *
	 * @param filePath path to check
	 * @return the decoded path
	 * @throws IOException if the path is invalid
	 */
  public static String verifyFilePathForDataTraversal(String filePath) throws IOException {
    boolean isInValid = true;
    // The path is decoded once before checking, so percent-encoded fragments are caught in their
    // decoded form. URLDecoder also turns "+" into a space, and it throws
    // IllegalArgumentException on a malformed "%" sequence.
    if(filePath != null) {
      filePath = URLDecoder.decode(filePath, "UTF-8");
    }
    for(int i = 0; i < invalidDirectoryPath.length; i++) {
      if(filePath != null) {
        // A fragment anywhere in the path rejects it, so "a/./b" fails, and so does a name that
        // ends in a dot before a slash, such as "a./b".
        isInValid = filePath.contains(invalidDirectoryPath[i]);
      } 
      else {
        // A null path is rejected on the first pass.
        isInValid = true;
      }
      
      if(isInValid) {
        throw new IOException("The given file path (" + filePath + ") is invalid. Data traversal characters are in it");
      }
    }
    
    // The decoded path is returned, and writeXmlFile opens this value rather than the argument as
    // given.
    return filePath;
  }



}
