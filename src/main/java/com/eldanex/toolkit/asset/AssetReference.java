package com.eldanex.toolkit.asset;

/**
 * Representation of an asset irrespective of how import data is organised, e.g. via {@link com.eldanex.toolkit.asset.AssetProxy} or
 * including relationship tables etc. Exposes a generic method for identifying the asset via an identifier (normally a UOI ID or a PO
 * Reference), an element which is represents an asset object and a property which holds an id. The identifier would be the value of the
 * property in question.
 *
 */
public interface AssetReference {
    /**
     * Id to use when linking to an asset, e.g. UOI id or PO Reference
     * @return Id
     */
    public String getReferenceId();

    /**
     * When linking to an asset, this is the name of a property which holds the id of the asset, e.g. UOI ID
     * @return Property name
     */
    public String getReferenceProperty();

    /**
     * The table / element which holds the getReferenceProperty property
     * @return Element name
     */
    public String getReferenceElement();

    /**
     * Updates the values associated with this reference
     * @param id Reference id (UOI ID or PO Reference, be consistent)
     * @param property Property holding the id
     * @param element Element
     */
     public void setReference(String id, String property, String element);

    /**
     * Simple clone operation - new instance of the object which is standalone
     * @return Clone object
     * @see Cloneable
     */
    public Object clone();
}
