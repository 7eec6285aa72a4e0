package com.eldanex.toolkit.xml;

import com.eldanex.toolkit.exception.RuntimeToolkitException;

import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;

/**
 * This class encodes an UTF-8 string so that it can be embedded in an XML
 * file.  This is useful because there are many special characters that cannot be
 * stored directly in XML.  It will encode the five XML-specific characters:
 * ampersand "&", lessthan "<", greaterthan ">", quote """ and apostrophe "'".
 * <p>
 * Example:</p>
 * <pre>
 * String encodedString = xmlEncoder.encodeValue(rawString);
 * </pre>
 */
public class XmlEncoder {

  private static final Pattern ltEscapePattern                  = Pattern.compile("<");

  /**
   * None of the replacement strings contains "$" or "\", so replaceAll inserts them literally.
   */
  private static final String  ltEscapeReplacement              = "&lt;";

  private static final Pattern gtEscapePattern                  = Pattern.compile(">");

  private static final String  gtEscapeReplacement              = "&gt;";

  private static final Pattern quotEscapePattern                = Pattern.compile("\"");

  private static final String  quotEscapeReplacement            = "&quot;";

  private static final Pattern aposEscapePattern                = Pattern.compile("'");

  private static final String  aposEscapeReplacement            = "&apos;";

  private static final Pattern ampEscapePattern                 = Pattern.compile("&");

  private static final String  ampEscapeReplacement             = "&amp;";

  private static final Log log = LogFactory.getLog(XmlEncoder.class);



  /**
   * Constructor.
   */
  public XmlEncoder() {
  }


  public String encodeValue(String value) {
    try {
      // A null value encodes to the empty string.
      String ret = (value == null) ? "" : value;

      // Ampersands must be escaped first. If done later, the "&" of "&lt;" and the other
      // replacements would be escaped again, and "<" would end up as "&amp;lt;".
      ret = ampEscapePattern.matcher(ret).replaceAll(ampEscapeReplacement);
      ret = quotEscapePattern.matcher(ret).replaceAll(quotEscapeReplacement);
      ret = aposEscapePattern.matcher(ret).replaceAll(aposEscapeReplacement);
      ret = ltEscapePattern.matcher(ret).replaceAll(ltEscapeReplacement);
      ret = gtEscapePattern.matcher(ret).replaceAll(gtEscapeReplacement);

      return ret;
    }
    catch (Exception e) {
        throw new RuntimeToolkitException(e);
    }

  }



    /**
     * Encodes a few sample strings and logs the results.
     */
    public static void main(String[] args) {
        BasicConfigurator.configure();
        XmlEncoder x = new XmlEncoder();
        log.debug("done init");
        log.debug("xml...");
        try {
            String s = x.encodeValue(" adhfalk lkajf 324 ;l(24 1\'");
            log.debug(s);
            // This encodes to "&lt;amp&gt;".
            s = x.encodeValue("<amp>");
            log.debug(s);
            s = x.encodeValue("alk;jdsaf 2\\4q12094 8Wru 2r ");
            log.debug(s);
            s = x.encodeValue("lkds!! \\ fa89&3 r");
            log.debug(s);
            // The program only exits here if every encoding succeeds.
            System.exit(0);
        } catch (Exception te) {
            log.fatal(te);
        }
        
    }


}
