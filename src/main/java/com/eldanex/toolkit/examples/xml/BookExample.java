/*
 * Builds three book assets and a product asset, links each book to the product, and writes all
 * four to one XML file with TeamsXmlWriter. Each book gets an ISBN, authors and content
 * references, plus a PARENT link from the product and a BELONGTO link back to it. Assets are
 * collected in a list in creation order, then passed to the writer as an array.
 */
package com.eldanex.toolkit.examples.xml;

import com.eldanex.toolkit.asset.AssetProxy;
import com.eldanex.toolkit.asset.ContentReference;
import com.eldanex.toolkit.asset.LinkEndpoint;
import com.eldanex.toolkit.exception.ToolkitException;
import com.eldanex.toolkit.xml.TeamsXmlWriter;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BookExample {

	private static final Log log = LogFactory.getLog(BookExample.class);

	public static void doBookExample() throws ToolkitException, IOException {
		ArrayList assets = new ArrayList();
		String PRODUCT_ID = "3a4b228b36ffd5dc96a0b2f611eb80bc3bd8f766";

		BookAsset product = new BookAsset(PRODUCT_ID);

		// The product is added first and gets no metadata or content of its own here.
		product.setReferenceOnlyState(true);
		assets.add(product);

		BookAsset asset = null;

		asset = new BookAsset("book001_cover");
		asset.setIsbn("0000000001");
		// This name holds & and ', which XML reserves in markup.
		asset.addAuthorName("Bob & S'mith");

		// With only a path, the reference takes type CONTENT_MASTER, MIME "unspecified" and an
		// entity name of the form MASTERFILE-n from the shared counter.
		asset.addContentReference(new ContentReference(
				"/books/examples/book1.eps"));

		// now set up links

		product.addLink(new LinkEndpoint(asset, "PARENT"));
		asset.addLink(new LinkEndpoint(product, "BELONGTO"));
		assets.add(asset);

		asset = new BookAsset("book001_text");

		asset.addAuthorName("Bob Smith");
		asset.setIsbn("0000000001");

		asset.addContentReference(new ContentReference(
				"/books/examples/book1.txt"));
		// An explicit type and MIME, so the generated entity name takes the IMAGEPREV- prefix.
		asset.addContentReference(new ContentReference(
				"/books/examples/book1.jpg", "image_jpeg",
				ContentReference.CONTENT_IMAGE_PREVIEW));

		product.addLink(new LinkEndpoint(asset, "PARENT"));

		asset.addLink(new LinkEndpoint(product, "BELONGTO"));

		assets.add(asset);

		asset = new BookAsset("book002_cover");

		asset.setIsbn("0000000002");
		asset.addAuthorName("Bob Smith");
		asset.addAuthorName("Homer Simpson");

		asset.addContentReference(new ContentReference(
				"/books/examples/book2.eps"));

		asset.assignNode(10000, 10000, 10000, "Geography");
		asset.assignNode(10010, 10000, 10008, "Dumb");

		product.addLink(new LinkEndpoint(asset, "PARENT"));
		asset.addLink(new LinkEndpoint(product, "BELONGTO"));
		assets.add(asset);

		TeamsXmlWriter t = new TeamsXmlWriter();
		// Doubled backslashes are Java escapes, so the path is d:\temp\bookexample.xml.
		String filename = "d:\\temp\\bookexample.xml";
		log.info("Writing file " + filename);

		// A presized typed array yields AssetProxy[] in insertion order: the product, then the
		// three books.
		t.writeXmlFile(filename, (AssetProxy[]) assets
				.toArray(new AssetProxy[assets.size()]), false);
		log.info("File written successfully");
	}

	public static void main(String[] args) {
		try {
			doBookExample();
			// Exit status 0 is set only on success; after a failure the message is printed and
			// main returns normally.
			System.exit(0);
		} catch (IOException e) {
			System.out.println("main io error = " + e.getMessage());
		} catch (ToolkitException te) {
			System.err.println("Toolkit Exception = " + te.getMessage());
		}
	}

}
