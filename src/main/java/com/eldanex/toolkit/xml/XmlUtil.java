package com.eldanex.toolkit.xml;

/**
 * This class provides access to various XML utilities.
 * This object is implemented using the Singleton design pattern.
 * 
 */
public class XmlUtil {

    /**
     * The instance is created when the class loads, so getInstance never returns null. Every
     * method locks this single instance, so concurrent callers run one at a time.
     */
    private static XmlUtil _instance = new XmlUtil();

    private XmlEncoder _xmlEncoder;
    private UriUtil _uriUtil;

    private XmlUtil() {
        _xmlEncoder = new XmlEncoder();
        _uriUtil = new UriUtil();
    }


    /**
     * @return the instance of this class.
     */
    public static XmlUtil getInstance() {
        return _instance;
    }


    // **********************
    // XMLENCODER METHODS
    // **********************


    public synchronized String encodeXmlValue(String value) {
        return _xmlEncoder.encodeValue(value);
    }


    // **********************
    // URIUTIL METHODS
    // **********************


    public synchronized String encodeUri(String path) {
        return _uriUtil.encode(path);
    }


    public synchronized String decodeUri(String uriPath) {
        return _uriUtil.decode(uriPath);
    }


}
