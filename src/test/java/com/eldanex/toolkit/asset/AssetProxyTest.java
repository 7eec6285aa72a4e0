/*
 * Checks AssetProxy's row-based property store, the entity id it chooses for XML, how content
 * references are sorted by type, and that clone gives the copy its own mutable state. Each test
 * builds fresh proxies and asserts only through public getters, so the tests share no state.
 */
package com.eldanex.toolkit.asset;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class AssetProxyTest {

    @Test
    public void repeatedPropertiesAndNodesOpenNewRows() {
        AssetProxy asset = new AssetProxy("a1");
        // Element and property names compare without regard to case: "t" and "T" name one element,
        // and "a" matches "A".
        asset.addPropertyValue("t", "A", "1");
        asset.addPropertyValue("T", "B", "2");
        // Row 0 already holds A, so this repeated A opens row 1. B was new to the element, so it
        // went into row 0; that gives two rows.
        asset.addPropertyValue("t", "a", "3");
        assertEquals(2, asset.getElementRowCount("T"));
        assertEquals("1", asset.getPropertyValue("T", "A", 0));
        assertEquals("2", asset.getPropertyValue("T", "B", 0));
        assertEquals("3", asset.getPropertyValue("T", "A", 1));
        // Without a row index the value comes from row 0, so this reads "1" and not "3".
        assertEquals("1", asset.getPropertyValue("T", "a"));
        // Removal also ignores case, so "b" drops the B in row 0.
        asset.removeProperty("t", "b", 0);
        assertFalse(asset.containsScalarProperty("T", "B"));

        // Each call adds one NODES_FOR_UOIS row of four properties. NODE_ID holds the first
        // argument, and a null term name reads back as an empty string.
        asset.assignNode(1, 2, 3, "Geography");
        asset.assignNode(4, 5, 6, null);
        assertEquals(2, asset.getElementRowCount("NODES_FOR_UOIS"));
        assertEquals(4, asset.getElementPropertyNames("NODES_FOR_UOIS", 1).length);
        assertEquals("4", asset.getPropertyValue("NODES_FOR_UOIS", "NODE_ID", 1));
        assertEquals("", asset.getPropertyValue("NODES_FOR_UOIS", "TERM_NAME", 1));

        asset.addSecurityPolicies(new String[] {"s1", "s2", "s3"});
        assertEquals(3, asset.getElementRowCount("SECURITY_POLICY_UOIS"));
    }

    @Test
    public void entityIdFollowsReferenceOnlyState() {
        AssetProxy asset = new AssetProxy("po1");
        asset.setAssetId("42");
        // While the proxy is not reference-only, the entity id is the PO reference even though an
        // asset id is set.
        assertEquals("po1", asset.getXmlEntityId());
        assertFalse(asset.isXmlEntityIdAnAssetId());

        // In the reference-only state an asset id takes over. Once the asset id is cleared, the id
        // falls back to the PO reference.
        asset.setReferenceOnlyState(true);
        assertEquals("42", asset.getXmlEntityId());
        assertTrue(asset.isXmlEntityIdAnAssetId());

        asset.setAssetId(null);
        assertEquals("po1", asset.getXmlEntityId());
        assertFalse(asset.isXmlEntityIdAnAssetId());

        asset.setReferenceOnlyState(false);
        // With no PO reference, the asset id is used even outside the reference-only state.
        asset.setPoReference(null);
        asset.setAssetId("43");
        assertEquals("43", asset.getXmlEntityId());
        assertTrue(asset.isXmlEntityIdAnAssetId());
    }

    @Test
    public void contentReferencesAreFiledByType() {
        AssetProxy asset = new AssetProxy("a1");
        // The one-argument constructor makes a master reference, and getMasterFile returns that
        // same object.
        ContentReference master = new ContentReference("/m.eps");
        asset.addContentReference(master);
        asset.addContentReference(new ContentReference("/r.pdf", ContentReference.CONTENT_RENDITION));
        asset.addContentReference(new ContentReference("/s.eps", ContentReference.CONTENT_SUB));
        asset.addContentReference(new ContentReference("/p.jpg", ContentReference.CONTENT_IMAGE_PREVIEW));
        asset.addContentReference(new ContentReference("/f.rsrc", ContentReference.CONTENT_RESOURCEFORK));
        assertSame(master, asset.getMasterFile());
        assertEquals("/r.pdf", asset.getRenditions()[0].getPath());
        assertEquals(1, asset.getRenditions().length);
        // Sub, image-preview and resource-fork references all count as sub files; only the
        // rendition is a rendition.
        assertEquals(3, asset.getSubFiles().length);
        assertThrows(IllegalArgumentException.class, () -> asset.addContentReference(null));
    }

    @Test
    public void cloneOwnsItsPropertiesLinksAndSubFiles() {
        AssetProxy asset = new AssetProxy("a1");
        asset.addPropertyValue("T", "A", "1");
        asset.addContentReference(new ContentReference("/m.eps"));
        asset.addContentReference(new ContentReference("/s.eps", ContentReference.CONTENT_SUB));
        asset.addContentReference(new ContentReference("/r.pdf", ContentReference.CONTENT_RENDITION));
        asset.addLink(new AssetProxy("b1"), "CHILD");

        // Every change below goes through the copy. The asserts after them check that the
        // original's properties, sub files, master, renditions and links kept their values and
        // counts.
        AssetProxy copy = (AssetProxy) asset.clone();
        copy.addPropertyValue("T", "B", "2");
        copy.getSubFiles()[0].setPath("/changed.eps");
        copy.getLinks()[0].setLinkName("OTHER");
        copy.addLink(new AssetProxy("c1"), "CHILD");
        copy.getMasterFile().setPath("/changed.eps");
        copy.getRenditions()[0].setPath("/changed.pdf");
        copy.addContentReference(new ContentReference("/r2.pdf", ContentReference.CONTENT_RENDITION));

        assertEquals("a1", copy.getPoReference());
        assertEquals("2", copy.getPropertyValue("T", "B"));
        assertFalse(asset.containsScalarProperty("T", "B"));
        assertEquals("/s.eps", asset.getSubFiles()[0].getPath());
        assertEquals("/m.eps", asset.getMasterFile().getPath());
        assertEquals(1, asset.getRenditions().length);
        assertEquals("/r.pdf", asset.getRenditions()[0].getPath());
        assertEquals(1, asset.getLinks().length);
        assertEquals("CHILD", asset.getLinks()[0].getLinkName());
    }
}
