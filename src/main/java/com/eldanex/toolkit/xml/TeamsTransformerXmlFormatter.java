package com.eldanex.toolkit.xml;

import com.eldanex.toolkit.asset.AssetProxy;
import com.eldanex.toolkit.exception.RuntimeToolkitException;
import com.eldanex.toolkit.exception.ToolkitException;

import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class to get formatted metadata and content values from
 * an asset data structure.
 *
 */
public class TeamsTransformerXmlFormatter {

    /* #################################################################################
       CONSTANTS
       ################################################################################# */

    /**
     * Name of the uois section header.
     */
    public static String SECTION_UOIS = "UOIS";

    /**
     * String used to terminate xml sections that are not headers.
     */
    public static String TERMINATOR_ELEMENT = "/>";

    /**
     * String used to terminate xml section headers (i.e. UOIS sections).
     */
    public static String TERMINATOR_HEADER = ">";

    /**
     * Field name for the uois id field (used for querying in the teams_query portion).
     */
    public static String QRY_FIELD_ID = "uoi_id";

    /**
     * Field name for the po reference field name (used for querying in the teams_query portion).
     */
    public static String QRY_FIELD_PO = "po_reference";

    /**
     * Default name of the table when using query entities.
     */
    public static String QRY_DEFAULT_TABLE = "uois";

    /**
     * Prefix for master file entities.
     */
    public static String PREFIX_MASTER = "FILE_";

    /**
     * Prefix for sub file entities.
     */
    public static String PREFIX_SUB = "SUB_";

    /**
     * Prefix for related file entities.
     */
    public static String PREFIX_REF = "REF_";

    /*  #################################################################################
        INSTANCE VARIABLES
        ################################################################################# */

    /**
     * My logging interface.
     */
    private static final Log log = LogFactory.getLog(TeamsTransformerXmlFormatter.class);


    /**
     * String used represent the current indent amount. This is to save performance so that we don't
     * have to recreate the string every single time.
     */
    private String _indentString = null;

    /*  #################################################################################
        PUBLIC METHODS
        ################################################################################# */

    /**
     * Returns a string containing spaces to use for indenting.
     * @param num Number of spaces to return.
     * @return A string containing <code>num</code> spaces.
     */
    protected String getIndentString(int num) {
        // Zero returns "" and leaves the cache alone. Only the last length is cached, so
        // alternating lengths rebuild the string on every call. A negative num makes new char[num]
        // throw NegativeArraySizeException.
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
     * Retrieves the metadata section configuration for the specified element name.
     * @param section Name of the section element.
     * @param sectionTerminator Terminator to use on the section open element (i.e. / or > as needed
     * for all the sub tags and then the terminator on the actual section if there are no sub tables)
     * @param indent Amount to indent the section.
     * @param offset Offset to indent the section from the root (to ensure valid XML can be created).
     * @param asset Asset proxy to obtain the data from.
     * @return A string containing the xml representation of the section.
     */
    public String getSectionMetadata(String section, String sectionTerminator, int indent, int offset, AssetProxy asset) {
        StringBuffer ret = new StringBuffer();

        if (log.isDebugEnabled()) {
            log.debug("Getting metadata for section " +section);
        }

        // the element can have multiple subtables (rows) associated with
        // it. So we need to determine the number of subtables present.
        int numSets = asset.getElementRowCount(section);
        // Only a section named exactly "UOIS" is case-sensitive here and gets the id-field filter
        // below.
        boolean idSection = section.equals("UOIS");

        // process all the available sub tables (rows)
        // one or more sub tables are separated out by multiple
        // open/closed tags of the parent.
        for (int i = 0; i < numSets; i++) {
            // The open tag has no ">". Fields follow on their own lines as attributes, and
            // sectionTerminator closes the tag: "/>" makes it self-closing, while ">" leaves it
            // open for nested sections.
            ret.append(getIndentString(offset)).append("<").append(section).append("\n");

            Iterator props = asset.propertyNameIterator(section, i);

            // output the fields in the current table
            while (props.hasNext()) {
                String field = (String)props.next();

                // uoi_id and po_reference are never written into UOIS, in any letter case. Other
                // fields with these names in other sections are kept.
                if (idSection && (field.equalsIgnoreCase("UOI_ID") || field.equalsIgnoreCase("PO_REFERENCE"))) {
                    log.info("Ignoring id field " +field);
                    continue;
                } else if (log.isDebugEnabled()) {
                    log.debug("Writing field " +field);
                }

                ret.append(getIndentString(offset+indent)).append(field);
                // Only the value is XML-encoded. The field name is written as it comes from the
                // asset.
                ret.append("=\"").append(XmlUtil.getInstance().encodeXmlValue(asset.getPropertyValue(section, field, i)));
                ret.append("\"\n");
            }

            // Rows before the last self-close, so a ">" opens the section once, on its last row.
            ret.append(getIndentString(offset)).append(i < numSets - 1 ? TERMINATOR_ELEMENT : sectionTerminator);
            ret.append("\n");
        }

        return ret.toString();
    }

    /**
     * Writes a description of the asset fields in metadata format and embedded within
     * the base file element.
     * @param indent Amount of space to indent all metadata values.
     * @param offset Amount of space to indent the root level of metadata values.
     * @param asset AssetProxy to obtain the actual metadata values from.
     * @throws ToolkitException
     * @return Returns a string containing the properly formatted metadata portion of the xml
     * portion for a single asset proxy.
     */
    public String getMetadataXml(int offset, int indent, AssetProxy asset) throws ToolkitException {

        log.debug(">>getMetadataXml()");

        StringBuffer ret = new StringBuffer();
        // UOIS counts as absent when it has zero rows or when the row count throws. Either way a
        // bare placeholder tag is written instead.
        boolean hasUoisSection = true;

        try {
            // see if the uois section has any entities.
            int rows = asset.getElementRowCount(SECTION_UOIS);

            if (rows == 0) {
                hasUoisSection = false;
            }
        } catch (RuntimeToolkitException rte) {
            log.warn("Error checking for existance of uois section. This is not necessarily an error : " +rte.getMessage(), rte);
            hasUoisSection = false;
        }

        // get the uois table if it exists...
        if (hasUoisSection) {
            // UOIS uses ">" so it stays open. All other sections nest inside it, and the closing
            // tag is written at the end of this method.
            ret.append(getSectionMetadata(SECTION_UOIS, TERMINATOR_HEADER, indent, offset, asset));
        } else {
            // The placeholder has no attributes. The ">" below ends without a newline, so the next
            // section starts on the same line.
            ret.append(getIndentString(offset)).append("<").append(SECTION_UOIS).append("\n");
            ret.append(getIndentString(offset)).append(TERMINATOR_HEADER);
        }

        // iterate through all the elements and write the data for each section
        Iterator elements = asset.elementNameIterator();

        while (elements.hasNext()) {
            String section = (String)elements.next();

            // skip over the uois section
            if (section.equalsIgnoreCase(SECTION_UOIS)) {
                log.debug("Skipping uois...");
                continue;
            }
            // Nested sections sit one indent deeper and self-close. With offset 8 and indent 2,
            // UOIS is at 8 spaces, its fields at 10, nested sections at 10 and their fields at 12.
            ret.append(getSectionMetadata(section, TERMINATOR_ELEMENT, indent, offset + indent, asset));
        }

        // This closes the UOIS tag opened in either branch above.
        ret.append(getIndentString(offset)).append("</").append(SECTION_UOIS).append(">\n");
        log.debug("<<getMetadataXml");
        return ret.toString();
    }
}
