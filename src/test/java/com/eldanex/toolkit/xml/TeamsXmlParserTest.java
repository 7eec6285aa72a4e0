/*
 * Checks TeamsXmlParser against a file written by TeamsXmlWriter and against hand-written XML.
 * Each test calls initialize before parseXmlDocument. That method takes the XML file, the
 * directory it sits in and the DTD, and returns one AssetProxy per ASSET element in file order.
 */
package com.eldanex.toolkit.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.eldanex.toolkit.asset.AssetProxy;
import com.eldanex.toolkit.asset.ContentReference;
import com.eldanex.toolkit.asset.LinkEndpoint;
import com.eldanex.toolkit.exception.ToolkitException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TeamsXmlParserTest {

    /**
     * This relative path is resolved against the JVM's current directory.
     */
    private static final File DTD = new File("data/Tasset.dtd");

    @TempDir
    Path dir;

    @Test
    public void writtenFileParsesBackToTheSameAssets() throws Exception {
        AssetProxy a = new AssetProxy("p1");
        a.addPropertyValue("META", "A", "1");
        // The second A in META and the second NAME in UOIS each open row 1, and the parse has to
        // rebuild them as separate rows.
        a.addPropertyValue("META", "A", "2");
        a.addPropertyValue("UOIS", "NAME", "n1");
        a.addPropertyValue("UOIS", "NAME", "n2");
        // The writer percent-encodes the space in this path in the entity declaration, and the
        // parsed path comes back with the plain space.
        a.addContentReference(new ContentReference("/books/my book.eps"));
        a.addContentReference(new ContentReference("/books/sub.eps", ContentReference.CONTENT_SUB));
        a.addContentReference(new ContentReference("/books/p1.jpg", "image_jpeg", ContentReference.CONTENT_IMAGE_PREVIEW));
        ContentReference rendition = new ContentReference("/books/p1.pdf", ContentReference.CONTENT_RENDITION);
        rendition.setRenditionType("pdf");
        a.addContentReference(rendition);
        a.setProcessingInstruction(AssetProxy.CHECKIN_PROCESSING_INSTRUCTION);
        AssetProxy b = new AssetProxy("p2");
        b.addContentReference(new ContentReference("/books/p2.eps"));
        // One link has sequence 3 and follow-latest false, the other 1 and true, so each attribute
        // is checked in both states.
        a.addLink(new LinkEndpoint(b, "CHILD", false, 3));
        b.addLink(new LinkEndpoint(a, "PARENT", true, 1));
        File file = dir.resolve("assets.xml").toFile();
        new TeamsXmlWriter().writeXmlFile(file.getPath(), new AssetProxy[] {a, b}, false);

        TeamsXmlParser parser = new TeamsXmlParser();
        parser.initialize();
        AssetProxy[] assets = parser.parseXmlDocument(file, dir.toFile(), DTD);

        assertEquals(2, assets.length);
        AssetProxy p1 = assets[0];
        assertEquals("p1", p1.getPoReference());
        assertEquals("p2", assets[1].getPoReference());
        assertEquals(2, p1.getElementRowCount("META"));
        assertEquals("2", p1.getPropertyValue("META", "A", 1));
        assertEquals("n2", p1.getPropertyValue("UOIS", "NAME", 1));
        assertEquals("/books/my book.eps", p1.getMasterFile().getPath());
        ContentReference[] subs = p1.getSubFiles();
        assertEquals("/books/sub.eps", subs[0].getPath());
        assertEquals(ContentReference.CONTENT_SUB, subs[0].getContentType());
        // Sub files keep their written order: the SUB object first, then the preview with its MIME
        // type intact.
        assertEquals(ContentReference.CONTENT_IMAGE_PREVIEW, subs[1].getContentType());
        assertEquals("image_jpeg", subs[1].getMimeType());
        assertEquals("pdf", p1.getRenditions()[0].getRenditionType());
        assertEquals(AssetProxy.CHECKIN_PROCESSING_INSTRUCTION, p1.getProcessingInstruction());
        // Only the asset given a processing instruction gets one back; the other reads null.
        assertNull(assets[1].getProcessingInstruction());

        LinkEndpoint child = p1.getLinks()[0];
        // Link destinations are the parsed proxies themselves, found in the returned array, so
        // assertSame holds.
        assertSame(assets[1], child.getDestinationProxy());
        assertEquals("CHILD", child.getLinkName());
        assertEquals(3, child.getSequence());
        assertFalse(child.getFollowLatestVersion());
        LinkEndpoint parent = assets[1].getLinks()[0];
        assertSame(p1, parent.getDestinationProxy());
        assertEquals(1, parent.getSequence());
        assertTrue(parent.getFollowLatestVersion());
    }

    @Test
    public void objectWithoutPreviewIsAPlainSubFileWithoutTheDtdDefault() throws Exception {
        File file = dir.resolve("nodefault.xml").toFile();
        // The internal subset declares only a notation and two file entities, and there is no
        // external DTD. OBJECT therefore gets no attribute default, and the parser has to treat it
        // as a plain sub file.
        Files.write(file.toPath(), ("<?xml version=\"1.0\"?>\n<!DOCTYPE TEAMS_ASSET_FILE [\n"
                + "<!NOTATION unspecified SYSTEM \"unspecified\">\n"
                + "<!ENTITY F SYSTEM \"m.eps\" NDATA unspecified>\n<!ENTITY S SYSTEM \"s.eps\" NDATA unspecified>\n]>\n"
                + "<TEAMS_ASSET_FILE><ASSETS><ASSET><METADATA><UOIS PO_REFERENCE=\"x\"/></METADATA>"
                + "<CONTENT><MASTER FILE=\"F\"><OBJECT FILE=\"S\"/></MASTER></CONTENT></ASSET></ASSETS><LINKS/></TEAMS_ASSET_FILE>\n").getBytes("UTF-8"));
        TeamsXmlParser parser = new TeamsXmlParser();
        parser.initialize();
        AssetProxy[] assets = parser.parseXmlDocument(file, dir.toFile(), DTD);
        assertEquals(ContentReference.CONTENT_SUB, assets[0].getSubFiles()[0].getContentType());
    }

    @Test
    public void unknownFileEntityFails() throws Exception {
        File file = dir.resolve("bad.xml").toFile();
        // NOPE is declared nowhere in this file's internal subset, so resolving MASTER's FILE
        // attribute fails.
        Files.write(file.toPath(), ("<?xml version=\"1.0\"?>\n"
                + "<!DOCTYPE TEAMS_ASSET_FILE PUBLIC \"-//TEAMS//DTD asset and link file//EN\" \"Tasset.dtd\" []>\n"
                + "<TEAMS_ASSET_FILE><ASSETS><ASSET><METADATA><UOIS PO_REFERENCE=\"x\"></UOIS></METADATA>"
                + "<CONTENT><MASTER FILE=\"NOPE\"/></CONTENT></ASSET></ASSETS><LINKS/></TEAMS_ASSET_FILE>\n").getBytes("UTF-8"));
        TeamsXmlParser parser = new TeamsXmlParser();
        parser.initialize();
        assertThrows(ToolkitException.class, () -> parser.parseXmlDocument(file, dir.toFile(), DTD));
    }
}
