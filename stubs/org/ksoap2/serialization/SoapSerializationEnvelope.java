// Stand-in for the SOAP library's envelope (org.ksoap2.serialization.SoapSerializationEnvelope): writes the request
// object as a SOAP 1.1 body and reads the response body back into SoapObject/SoapPrimitive nodes.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    private SoapObject bodyOut;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    // The single child of the response element; several children come back as a Vector, none as null.
    public Object getResponse() {
        return response;
    }

    @Override
    public String createRequest() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:v=\"").append(ENV).append("\"><v:Body>");
        xml.append("<n0:").append(bodyOut.getName()).append(" xmlns:n0=\"").append(escape(bodyOut.getNamespace())).append("\">");
        // Parameters are unqualified and typed with xsi:type.
        for (int i = 0; i < bodyOut.getPropertyCount(); i++) {
            PropertyInfo property = bodyOut.getPropertyInfo(i);
            Object value = property.getValue();
            xml.append('<').append(property.getName());
            if (value == null) {
                xml.append(" i:nil=\"true\" />");
                continue;
            }
            // Any other value type is sent as a string through toString, whereas ksoap2 fails with
            // a cannot-serialize error unless a marshaller is registered.
            String type = value instanceof Integer ? "int" : value instanceof Long ? "long"
                    : value instanceof Boolean ? "boolean" : "string";
            xml.append(" i:type=\"d:").append(type).append("\">").append(escape(value.toString()))
                    .append("</").append(property.getName()).append('>');
        }
        xml.append("</n0:").append(bodyOut.getName()).append("></v:Body></v:Envelope>");
        return xml.toString();
    }

    @Override
    public void parseResponse(InputStream in) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
        Element body = null;
        for (Element e : children(document.getDocumentElement())) {
            if ("Body".equals(e.getLocalName())) {
                body = e;
            }
        }
        List<Element> methods = body == null ? new ArrayList<Element>() : children(body);
        if (methods.isEmpty()) {
            throw new IOException("No SOAP body in response");
        }
        Element method = methods.get(0);
        if ("Fault".equals(method.getLocalName())) {
            // The fault is thrown here while parsing; ksoap2 instead stores a SoapFault and throws
            // it from getResponse.
            throw new IOException("SOAP fault: " + method.getTextContent().trim());
        }
        List<Element> results = children(method);
        if (results.size() == 1) {
            response = read(results.get(0));
        } else if (results.isEmpty()) {
            response = null;
        } else {
            Vector<Object> all = new Vector<>();
            for (Element e : results) {
                all.add(read(e));
            }
            response = all;
        }
    }

    // Elements with child elements become SoapObjects, text-only ones SoapPrimitives, nil ones null.
    private static Object read(Element element) {
        List<Element> children = children(element);
        if (children.isEmpty()) {
            if ("true".equals(element.getAttributeNS(XSI, "nil"))) {
                return null;
            }
            return new SoapPrimitive(element.getNamespaceURI(), element.getLocalName(), element.getTextContent());
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Element child : children) {
            PropertyInfo property = new PropertyInfo();
            property.setName(child.getLocalName());
            property.setValue(read(child));
            object.addProperty(property);
        }
        return object;
    }

    private static List<Element> children(Element element) {
        List<Element> children = new ArrayList<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                children.add((Element) n);
            }
        }
        return children;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
