package com.eldanex.toolkit.asset;

import com.eldanex.toolkit.exception.RuntimeToolkitException;

/**
 * One end of a named link pointing at a destination asset.
 * 
 */

public class LinkEndpoint implements Cloneable {

	private String _link;
	/**
	 * Sequence 0 and follow-latest true are the values the two-argument constructor leaves in
	 * place.
	 */
	private int _seq = 0;
	private AssetProxy _destProxy;
	private boolean _followLatest = true;
	
	private LinkEndpoint() {
		;
	}

	/**
     * Create a new LinkEndpoint
     * @param destProxy Destination AssetProxy
     * @param linkName link name as defined by customer
	 */
    public LinkEndpoint(AssetProxy destProxy, String linkName) {
		_destProxy = destProxy;
		_link = linkName;
	}
	
	/**
	 * Clone this object.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ce) {
			throw new RuntimeToolkitException(ce);
		}
	}

	/**
	 * Create a Link Endpoint.
	 *
	 * @param destProxy destination asset
	 * @param linkName name of link
	 * @param followLatest whether to use this link for latest version
	 * @param sequence sequence of link (for sorts)
	 */
	public LinkEndpoint(AssetProxy destProxy, String linkName, 
		boolean followLatest, int sequence) {
			_destProxy = destProxy;
			_link = linkName;
			_seq = sequence;
			_followLatest = followLatest;
		}

	/**
	 * Set the destination proxy
	 */
	public void setDestinationProxy(AssetProxy destProxy) { _destProxy = destProxy; }
	
	/** Set the link name */
	public void setLinkName(String linkName) { _link = linkName; }
	
	/** Set whether to follow latest version */
	public void setFollowLatestState(boolean latest) { _followLatest = latest; }
	
	/** set the sequence */
	public void setSequence(int seq) { _seq = seq; }
	
	/**
	 * retrieve the destination asset.
	 */
	public AssetProxy getDestinationProxy() { return _destProxy; }
	
	/**
	 * get the Link Name
	 */
	public String getLinkName() { return _link; }
	
	/**
	 * Get whether to follow latest
	 */
	public boolean getFollowLatestVersion() { return _followLatest; }
	
	/**
	 * Get the sequence
	 */
	public int getSequence() { return _seq; }
	
	/**
	 * Get a string representation of me
	 */
	public String paramString()  {
		StringBuffer buf = new StringBuffer("LinkEndpoint: ");
		// Throws NullPointerException when no destination proxy is set.
		buf.append("Linked to ").append(getDestinationProxy().getXmlEntityId());
		buf.append(";link=").append(getLinkName());
		buf.append(";seq=").append(getSequence());
		buf.append(";latest=").append(getFollowLatestVersion());
		
		return buf.toString();
	}
}
