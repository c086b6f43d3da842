package com.lanbelor.wayfserver;

/**
 * Collection of Attribute types
 */
public class AttributeTypes {
    public static final String XSSTRING = "xs:string";
    public static final String XSANYURI = "xs:anyURI";
    /**
     * Private so this holder of constants is never instantiated.
     */
    private AttributeTypes() {
        //Do nothing
    }
}
