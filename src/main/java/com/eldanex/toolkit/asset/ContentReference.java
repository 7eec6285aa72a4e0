package com.eldanex.toolkit.asset;

import com.eldanex.toolkit.exception.RuntimeToolkitException;

/**
 * A converter class to build the attribute to the engine specific attribute
 * governing the physical content file associated with an asset.
 * 
 */
public class ContentReference implements Cloneable {
	// ////////
	// Static definitions of content types
	// ////////
	public static final int CONTENT_MASTER = 0;
	public static final int CONTENT_SUB = 1;
	public static final int CONTENT_IMAGE_PREVIEW = 2;
	public static final int CONTENT_TEXT_PREVIEW = 3;
	public static final int CONTENT_RENDITION = 4;
	/**
	 * Used primarily on the Mac Platform. Can also be used if a physical content
	 * file has an associated resource fork file.
	 */
	public static final int CONTENT_RESOURCEFORK = 5;

	public static final String DEFAULT_MIME = "unspecified";
	public static final int DEFAULT_CONTENT_TYPE = CONTENT_MASTER;

	/**
	 * Shared by every instance and every content type, so generated entity names are numbered in
	 * creation order across all types.
	 */
	private static int _defaultReferenceCount = 0;

	private String _path;
	private String _mime;
	private int _type;
	private String _entityName = null;

	private ContentReference _resourceFork = null;

	private String _renditionType = null;

	private ContentReference() {
	}

	/**
	 * Synchronized so that references built on different threads never draw the same number. The
	 * counter goes back to 0 just before it would reach Integer.MAX_VALUE, so it never overflows.
	 */
	private static synchronized int getNextReferenceCount() {
		int ret = _defaultReferenceCount++;
		if (_defaultReferenceCount == Integer.MAX_VALUE) {
			_defaultReferenceCount = 0;
		}
		return ret;
	}

	/**
	 * Create a new ContentReference
	 * 
	 * @param path New server-side path of this content
	 */
	public ContentReference(String path) {
		this(null, path, DEFAULT_MIME, DEFAULT_CONTENT_TYPE);
	}

	/**
	 * Create a new ContentReference
	 * 
	 * @param path New server-side path of this content
	 * @param mime Content MIME type
	 */
	public ContentReference(String path, String mime) {
		this(null, path, mime, DEFAULT_CONTENT_TYPE);
	}

	/**
	 * Create a new ContentReference
	 * 
	 * @param path New server-side path of this content
	 * @param mime Content MIME type
	 * @param type Content Type.
	 */
	public ContentReference(String path, String mime, int type) {
		this(null, path, mime, type);
	}

	/**
	 * A null entityName gets a generated one: a prefix for the type plus the next shared counter
	 * value. For example, a master built first is "MASTERFILE-0" and a sub file built next is
	 * "SUBFILE-1". An unlisted type number gets the prefix "DEFAULTFILE".
	 */
	public ContentReference(String entityName, String path, String mime,
			int type) {
		if (entityName == null) {
			StringBuffer nameBuf = new StringBuffer();
			switch (type) {
			case CONTENT_MASTER:
				nameBuf.append("MASTERFILE");
				break;

			case CONTENT_SUB:
				nameBuf.append("SUBFILE");
				break;

			case CONTENT_IMAGE_PREVIEW:
				nameBuf.append("IMAGEPREV");
				break;

			case CONTENT_TEXT_PREVIEW:
				nameBuf.append("TEXTPREV");
				break;

			case CONTENT_RENDITION:
				nameBuf.append("RENDITION");
				break;

			case CONTENT_RESOURCEFORK:
				nameBuf.append("RESOURCE");
				break;

			default:
				nameBuf.append("DEFAULTFILE");
				break;

			}
			nameBuf.append('-').append(getNextReferenceCount());
			entityName = nameBuf.toString();
		}

		_entityName = entityName;
		_path = path;
		// A null MIME type becomes DEFAULT_MIME here only. setMimeType stores whatever it is
		// given, null included.
		if (mime == null) {
			mime = DEFAULT_MIME;
		}
		_mime = mime;
		_type = type;
	}

	public ContentReference(String entityName, String path, String mime) {
		this(entityName, path, mime, DEFAULT_CONTENT_TYPE);
	}

	public ContentReference(String path, int type) {
		this(null, path, DEFAULT_MIME, type);
	}

	/**
	 * Will return the actual filename used for this content
	 */
	public String getContentFilename() {
		// The path is the server's, so either separator ends a folder: "/books/examples/book1.eps"
		// and "d:\books\book1.eps" give the bare name. With no separator, n is -1 and the whole
		// path is returned. A null path throws NullPointerException.
		int n = Math.max(_path.lastIndexOf('/'), _path.lastIndexOf('\\'));
		if ((n + 1) <= _path.length()) {
			return _path.substring(n + 1);
		}
		return _path;
	}

	/**
	 * Set the path for this ContentReference
	 * 
	 * @param path New server-side path of this content
	 */
	public void setPath(String path) {
		_path = path;
	}

	/**
	 * Set the mime type for this content
	 */
	public void setMimeType(String mime) {
		_mime = mime;
	}

	/**
	 * Set the content type
	 */
	public void setContentType(int type) {
		_type = type;
	}

	/**
	 * Get the server-side path of this reference
	 */
	public String getPath() {
		return _path;
	}

	/**
	 * Get the MIME type of this content
	 */
	public String getMimeType() {
		return _mime;
	}

	/**
	 * Get the content type
	 */
	public int getContentType() {
		return _type;
	}

	/**
	 * Return a copy of this content reference
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ce) {
			// Cannot happen while this class implements Cloneable.
			throw new RuntimeToolkitException(ce);
		}
	}

	/**
	 * Type numbers outside the constants print as their value, e.g. "Unknown - 9".
	 */
	public String paramString() {
		StringBuffer buf = new StringBuffer("ContentReference: ");
		buf.append("Path=").append(getPath());
		buf.append(";Type=");
		switch (getContentType()) {
		case CONTENT_MASTER:
			buf.append("Master");
			break;

		case CONTENT_SUB:
			buf.append("Sub");
			break;

		case CONTENT_IMAGE_PREVIEW:
			buf.append("Image preview");
			break;

		case CONTENT_TEXT_PREVIEW:
			buf.append("Text preview");
			break;

		case CONTENT_RENDITION:
			buf.append("Rendition");
			break;

		case CONTENT_RESOURCEFORK:
			buf.append("Resource fork");
			break;

		default:
			buf.append("Unknown - ").append(getContentType());
			break;
		}
		buf.append(";Mime=").append(getMimeType());

		return buf.toString();
	}

	/**
	 * Returns only the path, which may be null.
	 */
	public String toString() {
		return getPath();
	}

	public String getEntityName() {
		return _entityName;
	}

	public void setEntityName(String entityName) {
		_entityName = entityName;
	}

	public ContentReference getResourceFork() {
		return _resourceFork;
	}

	public void setResourceFork(ContentReference resourceFork) {
		_resourceFork = resourceFork;
	}

	public String getRenditionType() {
		return _renditionType;
	}

	public void setRenditionType(String renditionType) {
		_renditionType = renditionType;
	}

}
