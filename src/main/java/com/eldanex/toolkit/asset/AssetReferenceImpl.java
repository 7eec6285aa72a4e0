/*
 * Holds an asset reference as an id plus the element and property naming where that id is stored,
 * using the uois/uoi_id pair when only an id is given. Link endpoints live in a list created on
 * the first addLink call. getLinks returns null before that and after clearLinks. clone copies the
 * list itself, so links added to a clone stay out of the source, though both share the same
 * endpoint objects.
 */
package com.eldanex.toolkit.asset;

import java.util.ArrayList;

public class AssetReferenceImpl implements Cloneable, AssetReference{
   
    private String _id;
    private String _referenceElement;
    private String _referenceProperty;
    private ArrayList _links;

    // Default values
    protected static final String DEFAULT_ID_ELEMENT = "uois";
    protected static final String DEFAULT_ID_PROPERTY = "uoi_id";

    private AssetReferenceImpl(){
    }

    public AssetReferenceImpl(String id) {
        this.setId(id);
        _referenceElement = DEFAULT_ID_ELEMENT;
        _referenceProperty = DEFAULT_ID_PROPERTY;
    }
    
    public AssetReferenceImpl(String id, String element, String property) {
        this.setId(id);
        _referenceElement = element;
        _referenceProperty = property;
    }

    private void setId(String id) {
        this._id = id;
    }
    
    public String getId() {
        return _id;
    }

    public String getReferenceProperty() {
        return _referenceProperty;
    }

    public String getReferenceElement() {
        return _referenceElement;
    }

    public LinkEndpoint[] getLinks() {
        if (_links == null)
            return null;
        // Builds a new array on every call, so editing the result never alters the list; the cast
        // holds because addLink alone fills it.
        return (LinkEndpoint[]) _links.toArray(new LinkEndpoint[_links.size()]);
    }

    public Object clone() {
        AssetReferenceImpl ret = new AssetReferenceImpl(_id, _referenceElement, _referenceProperty);
        if (_links != null)
            ret._links = (ArrayList) _links.clone();
        return ret;
    }
    
    public void addLink(LinkEndpoint link) {
        if (_links == null)
            _links = new ArrayList();
        _links.add(link);
    }

    public void clearLinks() {
        _links = null;
    }

    public String getReferenceId() {
        return _id;
    }

    /**
     * Arguments come property first, then element, the reverse of the three-argument constructor.
     */
    public void setReference(String id, String property, String element) {
        this.setId(id);
        _referenceElement = element;
        _referenceProperty = property;
    }
}
