/*
 * Turns the update server's XML reply into flat string maps. The root's version, url and message
 * texts go into the returned map. Every bin element's attributes go into the caller's downloadMap,
 * keyed by its name attribute. The caller owns downloadMap and sees it filled as a side effect;
 * entries already in it stay unless a bin repeats their name.
 */
package net.calleto.common;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the update server's answer:
 * <pre>
 * &lt;update&gt;
 *     &lt;version&gt;2&lt;/version&gt;
 *     &lt;url&gt;http://host/game.apk&lt;/url&gt;
 *     &lt;message&gt;text shown after the check, or empty&lt;/message&gt;
 *     &lt;bin name="data1.bin" ver="3" url="http://host/data1.bin" size="1024"/&gt;
 * &lt;/update&gt;
 * </pre>
 */
public class ParseXmlService {

    /**
     * Returns version, url and message (each "" when absent), and puts each bin's ver, url and
     * size into downloadMap under its name.
     */
    public HashMap<String, String> parseXml(String content, HashMap<String, HashMap<String, String>> downloadMap) throws Exception {
        // Trimming first lets the parser accept a reply with whitespace before an XML declaration.
        // Null content or malformed XML throws to the caller.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(content.trim().getBytes("UTF-8"))).getDocumentElement();
        HashMap<String, String> hashMap = new HashMap<String, String>();
        // getElementsByTagName searches all descendants, not only direct children, so a nested
        // element of the same name also counts; only the first match is read.
        for (String name : new String[]{"version", "url", "message"}) {
            NodeList nodes = root.getElementsByTagName(name);
            hashMap.put(name, nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "");
        }
        NodeList bins = root.getElementsByTagName("bin");
        for (int i = 0; i < bins.getLength(); i++) {
            Element bin = (Element) bins.item(i);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("ver", bin.getAttribute("ver"));
            map.put("url", bin.getAttribute("url"));
            map.put("size", bin.getAttribute("size"));
            // Attributes absent from a bin come back as empty strings, and a repeated name
            // replaces the earlier bin's map.
            downloadMap.put(bin.getAttribute("name"), map);
        }
        return hashMap;
    }
}
