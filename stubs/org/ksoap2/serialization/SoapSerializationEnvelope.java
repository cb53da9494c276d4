// Stands in for ksoap2-android's SoapSerializationEnvelope: writes the outgoing SoapObject as a
// SOAP 1.1 envelope and reads the reply's body back into SoapObjects and String values.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Builds the request envelope as UTF-8 XML from bodyOut, and parses a reply envelope into nested
 * SoapObjects and Strings in bodyIn.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** .NET style: the request's child elements are in the method's namespace. */
    public boolean dotNet;
    public Object bodyOut;
    public Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first child of the reply's body element (the .NET "...Result"), or null. */
    public Object getResponse() {
        // Only property 0 is returned here, even when the reply body has several children; ksoap2
        // returns them all as a Vector in that case.
        if (bodyIn instanceof SoapObject && ((SoapObject) bodyIn).getPropertyCount() > 0) {
            return ((SoapObject) bodyIn).getProperty(0);
        }
        return null;
    }

    public byte[] createRequestData() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:v=\"").append(ENV).append("\">")
                .append("<v:Header/><v:Body>");
        SoapObject body = (SoapObject) bodyOut;
        if (dotNet) {
            xml.append('<').append(body.getName()).append(" xmlns=\"").append(escape(body.getNamespace())).append("\">");
            writeProperties(xml, body);
            xml.append("</").append(body.getName()).append('>');
        } else {
            xml.append("<n0:").append(body.getName()).append(" xmlns:n0=\"").append(escape(body.getNamespace())).append("\">");
            writeProperties(xml, body);
            xml.append("</n0:").append(body.getName()).append('>');
        }
        return xml.append("</v:Body></v:Envelope>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void writeProperties(StringBuilder xml, SoapObject object) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            PropertyInfo property = object.getPropertyInfo(i);
            Object value = property.getValue();
            if (value == null) {
                xml.append('<').append(property.getName()).append(" i:nil=\"true\"/>");
                continue;
            }
            xml.append('<').append(property.getName()).append('>');
            if (value instanceof SoapObject) {
                writeProperties(xml, (SoapObject) value);
            } else {
                xml.append(escape(value.toString()));
            }
            xml.append("</").append(property.getName()).append('>');
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads a reply envelope into bodyIn; a SOAP Fault throws an IOException with its text. */
    public void parseResponse(InputStream in) throws IOException {
        Element envelope;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Unreadable SOAP reply: " + e.getMessage(), e);
        }
        Element body = firstChild(envelope, "Body");
        Element content = body == null ? null : firstChild(body, null);
        if (content == null) {
            throw new IOException("SOAP reply has no body content");
        }
        // A fault throws here, while parsing. In ksoap2 the fault is kept in bodyIn as a
        // SoapFault, an IOException, and getResponse throws it.
        if ("Fault".equals(content.getLocalName()) && ENV.equals(content.getNamespaceURI())) {
            Element faultString = firstChild(content, "faultstring");
            throw new IOException("SOAP fault: " + (faultString != null ? faultString.getTextContent() : content.getTextContent()));
        }
        bodyIn = read(content);
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        return null;
    }

    /** An element with child elements, or none and no text, becomes a SoapObject; a text value a String. */
    private static Object read(Element element) {
        if ("true".equals(element.getAttributeNS(XSI, "nil"))) {
            return null;
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        boolean hasChildren = false;
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                hasChildren = true;
                object.addProperty(node.getLocalName(), read((Element) node));
            }
        }
        String text = element.getTextContent();
        return hasChildren || text.isEmpty() ? object : text;
    }
}
