package com.renradex.jira.plugins.im.wechat.api;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.StringReader;

/**
 * Reads the XML of WeCom callbacks.
 */
public class XMLParse {

    /**
     * Parses the text. Any failure gives ParseXmlError.
     */
    public static Document parseXml(String xml) throws AesException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new AesException(AesException.ParseXmlError);
        }
    }

    /**
     * Text (CDATA included) of the element at a "/"-separated path of direct children below the
     * root element, e.g. "ApprovalInfo/SpNo"; null when an element is missing.
     */
    public static String getByPath(Document doc, String path) {
        Element current = doc.getDocumentElement();
        for (String name : path.split("/")) {
            Element next = null;
            for (Node n = current.getFirstChild(); n != null && next == null; n = n.getNextSibling()) {
                if (n instanceof Element && name.equals(n.getNodeName())) {
                    next = (Element) n;
                }
            }
            if (next == null) {
                return null;
            }
            current = next;
        }
        return current.getTextContent();
    }
}
