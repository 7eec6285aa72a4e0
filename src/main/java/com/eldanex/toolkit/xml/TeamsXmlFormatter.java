package com.eldanex.toolkit.xml;

import com.eldanex.toolkit.asset.AssetProxy;
import com.eldanex.toolkit.asset.ContentReference;
import com.eldanex.toolkit.asset.LinkEndpoint;
import com.eldanex.toolkit.exception.RuntimeToolkitException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class to get formatted metadata and content values from
 * an asset data structure.
 *
 */
public class TeamsXmlFormatter {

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
     * Prefix for rendition file entities.
     */
    public static String PREFIX_RENDITION = "RENDITION_";

    /**
     * Prefix for resource fork entities.
     */
    public static String PREFIX_RESOURCEFORK = "RES_";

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
    private static final Log log = LogFactory.getLog(TeamsXmlFormatter.class);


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

        // process all the available sub tables (rows)
        // one or more sub tables are separated out by multiple
        // open/closed tags of the parent.
        for (int i = 0; i < numSets; i++) {
            // The open tag has no ">". Fields follow as attributes, and sectionTerminator closes
            // the tag: "/>" self-closes, while ">" leaves it open for nested sections.
            ret.append(getIndentString(offset)).append("<").append(section).append("\n");

            Iterator props = asset.propertyNameIterator(section, i);

            // output the fields in the current table
            while (props.hasNext()) {
                String field = (String)props.next();

                if (log.isDebugEnabled()) {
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
     * Creates the entity name used for the master file of an asset.
     * @param id ID of the asset.
     * @return A string containing the entity name.
     */
    public String getMasterFileEntityName(String id) {
        return PREFIX_MASTER + id;
    }

    /**
     * Creates the entity name used for the resource fork file of an asset.
     * @param id ID of the asset.
     * @return A string containing the entity name.
     */
    public String getResourceForkEntityName(String id) {
        return PREFIX_RESOURCEFORK + id;
    }

    /**
     * Creates the entity name used for the subfile files of an asset.
     * @param id ID of the asset.
     * @param i Index of the subfile.
     * @return A string containing the entity name.
     */
    public String getSubFileEntityName(String id, int i) {
        // The id "A1" with index 2 gives "SUB_A1_2". The index is the array position, so the
        // elements and the entity declarations match only when both are built from the same array
        // in the same order.
        return new StringBuffer(PREFIX_SUB).append(id).append("_").append(i).toString();
    }

    /**
     * Creates the entity name used for a rendition file of an asset.
     * @param id ID of the asset.
     * @param i index of the rendition.
     * @return A string containing the entity name.
     */
    public String getRenditionEntityName(String id, int i) {
        // The id "A1" with index 0 gives "RENDITION_A1_0".
        return new StringBuffer(PREFIX_RENDITION).append(id).append("_").append(i).toString();
    }

    /**
     * Writes a description of the asset fields in metadata format and embedded within
     * the base file element.
     * @param indent Amount of space to indent all metadata values.
     * @param offset Amount of space to indent the root level of metadata values.
     * @param asset AssetProxy to obtain the actual metadata values from.
     * @return Returns a string containing the properly formatted metadata portion of the xml
     * portion for a single asset proxy. This will not include the overall file metadata section,
     * just the field metadata.
     */
    public String getMetadataXml(int offset, int indent, AssetProxy asset) {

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
            // UOIS uses ">" so it stays open. The closing tag at the end of this method wraps
            // every other section.
            ret.append(getSectionMetadata(SECTION_UOIS, TERMINATOR_HEADER, indent, offset, asset));
        } else {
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
            // UOIS is at 8, nested sections at 10 and their fields at 12.
            ret.append(getSectionMetadata(section, TERMINATOR_ELEMENT, indent, offset + indent, asset));
        }

        ret.append(getIndentString(offset)).append("</").append(SECTION_UOIS).append(">\n");
        log.debug("<<getMetadataXml");
        return ret.toString();
    }

    /**
     * Writes the actual content file elements into the asset data section.
     * @param indent Amount of space to indent the content.
     * @param master ContentReference that indicates the location of the master file.
     * @param subs Sub files of the asset, may be null.
     * @param renditions Renditions of the asset, may be null.
     * @param id ID of the asset.
     * @return A string containing the proper content elements for xml format, or an empty
     * string if there is no master file.
     */
    public String getContentElements(int indent, ContentReference master, ContentReference[] subs, ContentReference[] renditions, String id) {
        StringBuffer ret = new StringBuffer();

        if (master != null) {
            // These entity names come from the same id through the same name methods as
            // getContentEntities, so each reference here has a matching declaration there.
            ret.append(getIndentString(indent)).append("<MASTER FILE=\"").append(getMasterFileEntityName(id)).append("\" ");

            // add the resource fork if it exists
            if (master.getResourceFork() != null) {
                ret.append("RESOURCEFORK=\"").append(getResourceForkEntityName(id)).append("\" ");
            }

            // ">" leaves MASTER open so the OBJECT and RENDITION children nest inside it. The
            // children use the same indent as MASTER.
            ret.append(">");


            if (subs != null) {
	            for (int i = 0; i < subs.length; i++) {
	                // The newline and indent are written before the type check, so a content type
	                // other than 1, 2 or 3 leaves an empty indented line. That subfile's index is
	                // still used up, so the later subfile names keep matching their declarations.
	                ret.append("\n").append(getIndentString(indent));

	                // content type 1 is a plain object, 2 and 3 are written as previews
	                switch (subs[i].getContentType()) {
	                    case ContentReference.CONTENT_SUB:
	                        ret.append("<OBJECT FILE=\"").append(getSubFileEntityName(id, i)).append("\"/>");
	                        break;

	                    case ContentReference.CONTENT_IMAGE_PREVIEW:
	                    case ContentReference.CONTENT_TEXT_PREVIEW:
	                        ret.append("<OBJECT FILE=\"").append(getSubFileEntityName(id, i)).append("\" PREVIEW=\"Y\" />");
	                        break;

	                }
	            }
            }

            // add the asset renditions
            if (renditions != null) {
                for (int i = 0; i < renditions.length; i++) {
                    ret.append("\n").append(getIndentString(indent));
                    ret.append("<RENDITION FILE=\"").append(getRenditionEntityName(id, i)).append("\" TYPE=\"");
                    // The rendition type is written as is, without XML encoding.
                    ret.append(renditions[i].getRenditionType()).append("\"/>");
                }
            }

            // done with all the subfiles
            ret.append("\n").append(getIndentString(indent)).append("</MASTER>");

            return ret.toString();
        } else {
            // With no master file nothing is written, even when subfiles or renditions exist.
            // getContentEntities still declares those files.
            return "";
        }
    }

    /**
     * Returns an xml entity based on file parameters.
     * @param id  Entity name to declare.
     * @param assetFile ContentReference providing access to the file and information about it.
     * @param indent Amount to offset the xml files.
     * @return A string constructed from the file parameters.
     */
    public String getFileEntityString(String id, ContentReference assetFile, int indent) {
        // encode the path portion of the file location
        String path = assetFile.getPath();
        StringBuffer pathBuf = new StringBuffer(200);
        // A match at index 0 is not treated as a protocol, so a path starting with "://" is
        // encoded whole.
        int protocolPos = path.indexOf("://");

        // skip over the protocol stuff (i.e. asset://
        if (protocolPos > 0) {
            int offsetPos = protocolPos + "://".length();
            pathBuf.append(path.substring(0, offsetPos));
            pathBuf.append(XmlUtil.getInstance().encodeUri(path.substring(offsetPos)));
        } else {
            if (log.isDebugEnabled()) {
                log.debug("File entity value is not a URI: " + path);
            }
            pathBuf.append(XmlUtil.getInstance().encodeUri(path));
        }

        // The entity id and the MIME type used as the NDATA notation are written without encoding.
        return new StringBuffer(getIndentString(indent)).append("<!ENTITY ").append(id).append(" SYSTEM \"")
                .append(pathBuf.toString()).append("\" NDATA ").append(assetFile.getMimeType()).append(">").toString();
    }

    /**
     * Creates the xml entity declarations for the content files of an asset.
     * @param indent Amount of space to indent.
     * @param master ContentReference of the master file.
     * @param subs Sub files of the asset, may be null.
     * @param renditions Renditions of the asset, may be null.
     * @param name Name of the asset.
     * @return A string containing the proper entity declarations for the files.
     */
    public String getContentEntities(int indent, ContentReference master, ContentReference[] subs, ContentReference[] renditions, String name) {
        StringBuffer ret = new StringBuffer();

        if (master != null) {
            // Declaration order is master, resource fork, renditions, then subfiles. Subfiles and
            // renditions are declared even when master is null.
            ret.append(getFileEntityString(getMasterFileEntityName(name), master, indent)).append("\n");

            if (master.getResourceFork() != null) {
                ret.append(getFileEntityString(getResourceForkEntityName(name), master.getResourceFork(), indent)).append("\n");
            }
        }

        if (renditions != null) {
            for (int i = 0; i < renditions.length; i++) {
                ret.append(getFileEntityString(getRenditionEntityName(name, i), renditions[i], indent)).append("\n");
            }
        }

        if (subs != null) {
	        for (int i = 0; i < subs.length; i++) {
	            ret.append(getFileEntityString(getSubFileEntityName(name, i), subs[i], indent)).append("\n");
	        }
        }

        return ret.toString();
    }

    /**
     * Generates a LiveFlow/TEAMS RIP query string to be used in an entity declaration. This is
     * used to provide addition information that isn't accessible via the link file.
     * @param name Name of the actual query entity.
     * @param table Name of the table in teams the query will access.
     * @param field Field with the table the query will search for.
     * @param value Value of field the query will use to find a record.
     * @return A string containing the xml entity declaration that is a query usable by
     * the teams rip.
     */
    public String getQueryEntity(String name, String table, String field, String value) {
        // The name "EN_7", table "uois", field "uoi_id" and value "7" give <!ENTITY EN_7 SYSTEM
        // "teams:/query-uoi?uois:uoi_id:eq:7" NDATA teams_query>. No part is encoded.
        StringBuffer ret = new StringBuffer("<!ENTITY ").append(name).append(" SYSTEM \"teams:/query-uoi?");

        ret.append(table).append(":").append(field).append(":eq:").append(value).append("\" NDATA teams_query>");

        return ret.toString();
    }

    /**
     * Creates the name for a query entity.
     * @param id ID of the asset the entity name will be based on.
     * @return A string containing the entity name.
     */
    public String getQueryEntityName(String id) {
        return "EN_" + id;
    }

    /**
     * Generates the xml "LINKS" portions based on link endpoints.
     * @param indent Amount of space to indent the links data.
     * @param links An iterator over the link endpoints that should be
     * written for the asset.
     * @param name Name of the asset as indicated by it's entity associated, with the
     * xml asset file. This is needed as an attribute on the link element.
     * @param entityIds HashMap that maps the xml entity id of an asset
     * to the file entity names.
     * @return A string containing the properly formatted LINKS section.
     */
    public String getLinks(int indent, Iterator links, String name, HashMap entityIds) {
        StringBuffer ret = new StringBuffer();
        while (links.hasNext()) {
            LinkEndpoint l = (LinkEndpoint)links.next();
            AssetProxy ref = l.getDestinationProxy();
            // A destination whose entity id is not in the map gives null, and StringBuffer writes
            // that as the text "null".
            String destName = (String)entityIds.get(ref.getXmlEntityId());

            // Each LINK self-closes on its own line, with a trailing newline.
            ret.append(getIndentString(indent)).append("<LINK SOURCE=\"").append(name).append("\" LINK_TYPE=\"");
            ret.append(l.getLinkName()).append("\" DESTINATION=\"").append(destName).append("\" SEQ_NUM=\"");
            ret.append(l.getSequence());
            ret.append("\" FOLLOW_LATEST=\"").append(l.getFollowLatestVersion() ? "Y" : "N");
            ret.append("\"/>\n");
        }

        return ret.toString();
    }
}
