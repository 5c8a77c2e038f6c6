/*
 * Every document parsed or created here comes from a factory that getFactory builds anew on each
 * call, so no factory or builder is shared between calls. Checked parser and transformer
 * exceptions are wrapped in the program's own exception types.
 */
package ds;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Helpers around the DOM: parsing, creating and writing documents and reading nodes. The
 * documents are plain, namespace-free XML.
 */
public class DOMUtil {

    private static DocumentBuilderFactory getFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        return factory;
    }

    public static Document parse(InputStream is) throws XMLParseException {
        try {
            return getFactory().newDocumentBuilder().parse(is);
        } catch (ParserConfigurationException e) {
            // All three parse failures become the same XMLParseException, so callers catch a
            // single type.
            throw new XMLParseException(e);
        } catch (SAXException e) {
            throw new XMLParseException(e);
        } catch (IOException e) {
            throw new XMLParseException(e);
        }
    }

    public static Document createEmptyDocument() throws DataServerException {
        try {
            return getFactory().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new DataServerException(e);
        }
    }

    public static String documentToString(Document doc) throws DataServerException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // This only sets the encoding named in the XML declaration; the writer holds
            // characters, so the caller must write the string out as UTF-8 for the declaration to
            // hold.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new DataServerException(e);
        }
    }

    /**
     * The value of the attribute, or null when the node has no such attribute.
     */
    public static String getAttributeValue(Node node, String name) {
        // Only element nodes have an attribute map; for text or document nodes getAttributes
        // returns null, and this guard returns null instead of throwing.
        if (node.getAttributes() == null) {
            return null;
        }
        Node attr = node.getAttributes().getNamedItem(name);
        return (attr == null) ? null : attr.getNodeValue();
    }

    /**
     * The text of the node's text and CDATA children.
     */
    public static String getNodeText(Node node) {
        StringBuilder text = new StringBuilder();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Children of any other kind, such as elements and comments, are skipped, so text
            // nested deeper is left out: for <a>x<b>y</b>z</a> the result is "xz".
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        return text.toString();
    }

    /**
     * The first child element of the node with the given name, or null.
     */
    public static Node findChild(Node node, String name) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Only direct children are searched, and the name must match exactly, case included.
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    public static Node getFirstChildElement(Node node, String name) {
        // Same lookup as findChild: the first matching child element, or null.
        return findChild(node, name);
    }
}
