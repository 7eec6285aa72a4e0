/*
 * Checks writer output by reading it back as text and matching fragments, plus one DOM parse.
 * TeamsXmlWriter writes entity declarations, ASSET elements and LINK elements, and a formatter can
 * change the entity names. writeTransformerXmlFile writes metadata only, and
 * TeamsTransformerXmlWriter writes another layout in another charset. XmlUtil escaping and the
 * BookExample output are checked as well.
 */
package com.eldanex.toolkit.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.eldanex.toolkit.asset.AssetProxy;
import com.eldanex.toolkit.asset.ContentReference;
import com.eldanex.toolkit.examples.xml.BookExample;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TeamsXmlWriterTest {

    @TempDir
    Path dir;

    private String read(Path file) throws IOException {
        // Output is read as UTF-8; the version-one test reads its own file as ISO-8859-1.
        return new String(Files.readAllBytes(file), "UTF-8");
    }

    @Test
    public void writesEntitiesAssetsInstructionsAndLinks() throws IOException {
        AssetProxy a = new AssetProxy("a1");
        a.addPropertyValue("META", "TITLE", "<Tom & Jerry's \"show\">");
        a.addContentReference(new ContentReference("/books/my book.eps"));
        a.setProcessingInstruction(AssetProxy.CHECKIN_PROCESSING_INSTRUCTION);
        // b keeps only an asset id, so its entity query uses UOI_ID.
        AssetProxy b = new AssetProxy();
        b.setPoReference(null);
        b.setAssetId("42");
        AssetProxy ref = new AssetProxy("ref1");
        // ref is reference-only. Links can still point at it through its entity, but it gets no
        // file entity, no ASSET element and no PO_REFERENCE attribute.
        ref.setReferenceOnlyState(true);
        ref.addContentReference(new ContentReference("/books/ref.eps"));
        a.addLink(ref, "BELONGTO");
        ref.addLink(b, "PARENT");

        Path file = dir.resolve("assets.xml");
        new TeamsXmlWriter().writeXmlFile(file.toString(), new AssetProxy[] {a, b, ref}, true);
        String xml = read(file);

        // Entity names are EN_ plus the entity id. The system id is a query on PO_REFERENCE, or on
        // UOI_ID for b.
        assertTrue(xml.contains("<!ENTITY EN_a1 SYSTEM \"teams:/query-uoi?UOIS:PO_REFERENCE:eq:a1\" NDATA teams_query>"));
        assertTrue(xml.contains("<!ENTITY EN_42 SYSTEM \"teams:/query-uoi?UOIS:UOI_ID:eq:42\" NDATA teams_query>"));
        // The master's path is percent-encoded, so the space becomes %20.
        assertTrue(xml.contains("<!ENTITY FILE_EN_a1 SYSTEM \"/books/my%20book.eps\" NDATA unspecified>"));
        // All five special characters in the attribute value are escaped.
        assertTrue(xml.contains("TITLE=\"&lt;Tom &amp; Jerry&apos;s &quot;show&quot;&gt;\""));
        assertTrue(xml.contains(AssetProxy.CHECKIN_PROCESSING_INSTRUCTION));
        // The import instruction appears even though no asset was given it.
        assertTrue(xml.contains(AssetProxy.IMPORT_PROCESSING_INSTRUCTION));
        assertTrue(xml.contains("<!ENTITY EN_ref1 "));
        assertFalse(xml.contains("FILE_EN_ref1"));
        assertFalse(xml.contains("PO_REFERENCE=\"ref1\""));
        // A split with limit -1 keeps trailing empty parts, so the part count minus one counts the
        // ASSET elements: a and b, not ref.
        assertEquals(2, xml.split("<ASSET>", -1).length - 1);
        // addLink without a sequence or flag writes SEQ_NUM 0 and FOLLOW_LATEST Y.
        assertTrue(xml.contains("<LINK SOURCE=\"EN_a1\" LINK_TYPE=\"BELONGTO\" DESTINATION=\"EN_ref1\" SEQ_NUM=\"0\" FOLLOW_LATEST=\"Y\"/>"));
        assertTrue(xml.contains("<LINK SOURCE=\"EN_ref1\" LINK_TYPE=\"PARENT\" DESTINATION=\"EN_42\""));
    }

    @Test
    public void refusesTraversalPaths() {
        AssetProxy[] assets = {new AssetProxy("a1")};
        TeamsXmlWriter writer = new TeamsXmlWriter();
        // A ".." step and its percent-escaped form both make writeXmlFile throw IOException.
        assertThrows(IOException.class, () -> writer.writeXmlFile(dir + "/../out.xml", assets, false));
        assertThrows(IOException.class, () -> writer.writeXmlFile(dir + "/%2E%2E%2Fout.xml", assets, false));
    }

    @Test
    public void originalEntityNameFormatterUsesTheReferencesNames() throws IOException {
        AssetProxy a = new AssetProxy("a1");
        a.addContentReference(new ContentReference("MY_MASTER", "/m.eps", "eps", ContentReference.CONTENT_MASTER));
        a.addContentReference(new ContentReference("MY_SUB", "/s.eps", "eps", ContentReference.CONTENT_SUB));
        Path file = dir.resolve("original.xml");
        // This formatter takes entity names from the references' own names and the NDATA notation
        // from their MIME type, and writes the path as given.
        new TeamsXmlWriter().writeXmlFile(file.toString(), new AssetProxy[] {a}, false,
                new TeamsXmlFormatterWithOriginalEntityName());
        String xml = read(file);

        assertTrue(xml.contains("<!ENTITY MY_MASTER SYSTEM \"/m.eps\" NDATA eps>"));
        assertTrue(xml.contains("<!ENTITY MY_SUB SYSTEM \"/s.eps\" NDATA eps>"));
        assertTrue(xml.contains("<MASTER FILE=\"MY_MASTER\" >"));
        assertTrue(xml.contains("<OBJECT FILE=\"MY_SUB\"/>"));
    }

    @Test
    public void transformerFileHoldsMetadataOnly() throws IOException {
        AssetProxy a = new AssetProxy("a1");
        a.addPropertyValue("META", "TITLE", "caf\u00e9");
        a.addContentReference(new ContentReference("/m.eps"));
        AssetProxy ref = new AssetProxy("ref1");
        ref.setReferenceOnlyState(true);
        a.addLink(ref, "BELONGTO");
        Path file = dir.resolve("transformer.xml");
        new TeamsXmlWriter().writeTransformerXmlFile(file.toString(), new AssetProxy[] {a, ref});
        String xml = read(file);

        // The transformer file keeps the metadata, non-ASCII title included. It declares no
        // entities, leaves CONTENT and LINKS empty and drops the reference-only asset entirely.
        assertTrue(xml.contains("PO_REFERENCE=\"a1\""));
        assertTrue(xml.contains("TITLE=\"caf\u00e9\""));
        assertTrue(xml.contains("<CONTENT/>"));
        assertTrue(xml.contains("<LINKS/>"));
        assertFalse(xml.contains("<!ENTITY"));
        assertFalse(xml.contains("ref1"));
    }

    @Test
    public void versionOneFileLeavesIdsOutOfUois() throws Exception {
        AssetProxy a = new AssetProxy("a1");
        a.setAssetId("99");
        a.addPropertyValue("UOIS", "NAME", "n\u00e9");
        a.addPropertyValue("UOIS", "NAME", "m");
        a.addPropertyValue("EXTRA", "UOI_ID", "7");
        Path file = dir.resolve("v1.xml");
        new TeamsTransformerXmlWriter().writeXmlFile(file.toString(), new AssetProxy[] {a});
        // Reading as ISO-8859-1 makes the é match only if the writer used that charset.
        String xml = new String(Files.readAllBytes(file), "ISO-8859-1");

        assertFalse(xml.contains("PO_REFERENCE"));
        // The PO reference and asset id are left out of UOIS, while UOI_ID under another element
        // is still written.
        assertFalse(xml.contains("UOI_ID=\"99\""));
        assertTrue(xml.contains("NAME=\"n\u00e9\""));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Turning off external DTD loading lets the DOM parse succeed without the DTD file. The
        // two NAME rows give two UOIS elements.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        assertEquals(2, factory.newDocumentBuilder().parse(file.toFile()).getElementsByTagName("UOIS").getLength());
        assertTrue(xml.contains("<EXTRA"));
        assertTrue(xml.contains("UOI_ID=\"7\""));
    }

    @Test
    public void encodesTheFiveCharactersAmpersandFirst() {
        XmlUtil util = XmlUtil.getInstance();
        // Ampersand is escaped first, so an existing "&lt;" becomes "&amp;lt;" rather than staying
        // an entity. Null becomes the empty string.
        assertEquals("&amp;lt; &lt;a&gt; &quot;&apos;", util.encodeXmlValue("&lt; <a> \"'"));
        assertEquals("", util.encodeXmlValue(null));
    }

    @Test
    public void bookExampleWritesItsFile() throws Exception {
        // BookExample writes to this fixed path; the finally block deletes the file whatever the
        // asserts find.
        File file = new File("d:\\temp\\bookexample.xml");
        try {
            BookExample.doBookExample();
            String xml = read(file.toPath());
            assertTrue(xml.contains("PO_REFERENCE=\"book001_cover\""));
            assertTrue(xml.contains("PO_REFERENCE=\"book001_text\""));
            assertTrue(xml.contains("PO_REFERENCE=\"book002_cover\""));
            // Three PARENT links are expected, along with the escaped ampersand and apostrophe in
            // the author name.
            assertEquals(3, xml.split("LINK_TYPE=\"PARENT\"", -1).length - 1);
            assertTrue(xml.contains("AUTHOR_NAME=\"Bob &amp; S&apos;mith\""));
        } finally {
            file.delete();
        }
    }
}
