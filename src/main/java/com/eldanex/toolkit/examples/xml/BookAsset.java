/*
 * Wraps an AssetProxy with book accessors that store the ISBN in the EXAMPLES_BOOK_METADATA
 * element and author names in the EXAMPLES_BOOK_AUTHORS element, both as property values.
 */
package com.eldanex.toolkit.examples.xml;

import com.eldanex.toolkit.asset.AssetProxy;

public class BookAsset extends AssetProxy {
	public BookAsset(String id) {
		super(id);
	}

	public void setIsbn(String isbn) {
		super.addPropertyValue("EXAMPLES_BOOK_METADATA", "ISBN", isbn);
	}

	public String getIsbn() {
		return super.getPropertyValue("EXAMPLES_BOOK_METADATA", "ISBN");
	}

	public void addAuthorName(String author) {
		super.addPropertyValue("EXAMPLES_BOOK_AUTHORS", "AUTHOR_NAME", author);
	}

	/**
	 * Reads AUTHOR_NAME at each row index from 0 to the row count minus one, and returns null
	 * rather than an empty array when there are no rows.
	 */
	public String[] getAuthors() {
		int num = super.getElementRowCount("EXAMPLES_BOOK_AUTHORS");
		if (num == 0)
			return null;
		String[] ret = new String[num];
		for (int i = 0; i < num; i++) {
			ret[i] = super.getPropertyValue("EXAMPLES_BOOK_AUTHORS",
					"AUTHOR_NAME", i);
		}
		return ret;
	}
}
