package com.eldanex.toolkit.xml;

import com.eldanex.toolkit.asset.AssetProxy;
import com.eldanex.toolkit.exception.ToolkitException;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Formats and writes an asset proxy structure to a file
 * that can be read by legacy TEAMS components. The format is the
 * version 1 teams xml (aka Tasset.xml).
 *
 */
public class TeamsTransformerXmlWriter {

    /**
     * My log interface.
     */
    private static final Log log = LogFactory.getLog(TeamsTransformerXmlWriter.class);

    /**
     * Header to use on the xml document.
     */
    protected static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" +
                                         "  <!DOCTYPE TEAMS_ASSET_FILE PUBLIC \"-//TEAMS//DTD asset and link file//EN\" " +
                                         "\"Tasset.dtd\" []>\n";

    /**
     * Amount of space to indent certain sections of the xml.
     */
    protected int _indentSize = 2;

    /**
     * Size of the offset to write when indenting.
     */
    protected int _indentOffset = 2;

    /**
     * String used represent the current indent amount. This is to save performance so that we don't
     * have to recreate the string every single time.
     */
    private String _indentString = null;

    /**
     * Sets the format the xml file containing this asset will be formatted with.
     * @param size Size of indents between elements.
     * @param offset Amount to offset ALL indent calculations (for files that are meant to be used
     * as portions of other xml files, all the tables are offset by a certain altitude)
     */
    public void setIndent(int size, int offset) {
        _indentSize = size;
        _indentOffset = offset;
    }

    /**
     * Returns a string containing spaces to use for indenting.
     * @param num Number of spaces to return.
     * @return A string containing <code>num</code> spaces.
     */
    protected String getIndentString(int num) {
        if (num == 0) {
            return "";
        } else if (_indentString == null || num != _indentString.length()) {
            char[] tmp = new char[num];
            Arrays.fill(tmp, ' ');
            _indentString = new String(tmp);
        }

        return _indentString;
    }

    /**
     * Writes an array of asset proxies to an xml file.
     * @param filename Name of the file to write the xml into.
     * @param assets the asset proxies to write.
     * @throws ToolkitException
     * @throws IOException
     */
    public void writeXmlFile(String filename, AssetProxy[] assets) throws ToolkitException, IOException {
        // call the other method to do the dirty work
         writeXmlFile(filename, assets, new TeamsTransformerXmlFormatter());
    }

    /**
     * Writes an array of asset proxies to an xml file.
     * @param filename Name of the file to write the xml into.
     * @param assets the asset proxies to write.
     * @param formatter the formatter to use to create all the section and metadata
     * data for each asset proxy.
     * @throws ToolkitException
     * @throws IOException
     */
    public void writeXmlFile(String filename, AssetProxy[] assets, TeamsTransformerXmlFormatter formatter) throws ToolkitException, IOException {
        log.debug(">>writeXmlFile()");

        // A null array throws before the file is touched. An empty array still writes a file with
        // empty ASSETS and LINKS.
        if (assets == null) {
            throw new IOException("No data found to write.");
        }

        if (log.isInfoEnabled()) {
            log.info("Writing XML to " +filename);
        }

        // The file is created, or truncated if it exists, and written in the encoding that
        // XML_HEADER declares.
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "ISO-8859-1"));

        // write the header and the root element
        out.write(XML_HEADER);

        int level = 0;

        if (log.isDebugEnabled()) {
            log.debug("Number of assets to process: " +assets.length);
        }

        // all write operations use _indentSize
        level = 0;
        out.write(getIndentString(level * _indentSize));
        out.write("<TEAMS_ASSET_FILE>\n");

        level = 1;
        out.write(getIndentString(level * _indentSize));
        out.write("<ASSETS>\n");

        // now write the data for each asset
        for (int i = 0; i < assets.length; i++) {

            // reference-only assets get no metadata or content section
            if (assets[i].useReferenceOnly()) {
                // A reference-only asset writes nothing at all into ASSETS.
                if (log.isDebugEnabled()) {
                    log.debug("Asset is reference only: " +assets[i].getXmlEntityId());
                }

            } else {
	            log.debug("Processing asset metadata section.");

	            // write the metadata section for the asset
	            level = 2;
	            out.write(getIndentString(level * _indentSize));
	            out.write("<ASSET>\n");

	            level = 3;
	            out.write(getIndentString(level * _indentSize));
	            out.write("<METADATA>\n");

	            level = 4;
	            // Metadata starts at level 4: with the default step of 2 the UOIS tag gets 8 spaces
	            // and its fields get 10.
	            out.write(formatter.getMetadataXml(level * _indentSize, _indentSize, assets[i]));

	            level = 3;
	            out.write(getIndentString(level * _indentSize));
	            out.write("</METADATA>\n");

	            // The metadata for each asset is flushed before its CONTENT section is written.
	            out.flush();

	            // write an empty content section
	            out.write(getIndentString(level * _indentSize));
	            // CONTENT is always written empty. Content files are never listed in this format.
	            out.write("<CONTENT>\n");

	            out.write(getIndentString(level * _indentSize));
	            out.write("</CONTENT>\n");

	            level = 2;
	            out.write(getIndentString(level * _indentSize));
	            out.write("</ASSET>\n");
            }
        }

        level = 1;
        out.write(getIndentString(level * _indentSize));
        out.write("</ASSETS>\n");

        out.write(getIndentString(level * _indentSize));
        // LINKS is always written empty.
        out.write("<LINKS>\n");

        out.write(getIndentString(level * _indentSize));
        out.write("</LINKS>\n");

        level = 0;
        out.write(getIndentString(level * _indentSize));
        out.write("</TEAMS_ASSET_FILE>\n");

        // Closing flushes the buffered writer. Until then the file may be incomplete.
        out.close();
        if (log.isDebugEnabled()) {
            log.debug("XML file written successfully.");
            log.debug("<<writeXmlFile()");
        }
    }
}
