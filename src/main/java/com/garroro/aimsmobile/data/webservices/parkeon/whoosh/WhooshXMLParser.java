/*
 * Turns an XML-RPC methodResponse into a flat HashMap keyed by member name. parseXML takes the
 * first child element of the methodResponse element. For a fault it throws DOMException; otherwise
 * it walks the sibling member elements of the first struct and lets getValue turn each one into a
 * one-entry map. getValue maps i4 to Integer, string and untyped values to String,
 * dateTime.iso8601 through Misc.parseDate, and array to a list of maps by recursing into each
 * struct's members. The three node helpers skip text nodes, so whitespace between tags is ignored.
 */
package com.garroro.aimsmobile.data.webservices.parkeon.whoosh;

import com.garroro.aimsmobile.util.Misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WhooshXMLParser
{
    private static final String XML_TAG_PARAMS="params";
    private static final String XML_TAG_PARAM="param";
    private static final String XML_TAG_FAULT="fault";
    private static final String XML_TAG_METHOD_RESPONSE="methodResponse";
    private static final String XML_TAG_STRUCT="struct";
    private static final String XML_TAG_MEMBER="member";
    private static final String XML_TAG_STRING="string";
    private static final String XML_TAG_I4="i4";
    private static final String XML_TAG_DATETIME_ISO8601="dateTime.iso8601";
    private static final String XML_TAG_VALUE="value";
    private static final String XML_TAG_NAME="name";
    private static final String XML_TAG_ARRAY="array";

    /**
     * Malformed XML surfaces as SAXException from db.parse; IOException or
     * ParserConfigurationException instead returns the map as filled so far.
     */
    public static HashMap<String,Object> parseXML(String xml)
            throws SAXException
    {
        HashMap<String,Object> m=new HashMap<>();

        try
        {
            DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();

            // Refuse DTDs and entity expansion in server responses
            try
            {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
            }
            catch(ParserConfigurationException e)
            {
                // feature not supported by this parser
            }
            dbf.setExpandEntityReferences(false);

            DocumentBuilder db=dbf.newDocumentBuilder();

            InputSource is=new InputSource(new StringReader(xml));

            Document doc=db.parse(is);
            doc.getDocumentElement().normalize();

            NodeList node_method_response=doc.getElementsByTagName(XML_TAG_METHOD_RESPONSE);

            // Only the first methodResponse element in the document is read.
            Node node_method_response_el=node_method_response.item(0);
            Node node_entry_el=getNextElementChildNode(node_method_response_el);

            // For the fault member
            // <member><name>faultCode</name><value><int>4</int></value></member>, getTextContent
            // returns all the text inside it, "faultCode4", and the next member gives the fault
            // string text the same way.
            if (node_entry_el.getNodeName().compareTo(XML_TAG_FAULT)==0)
            {
                Node node_fault_el_member=getSubsequentNode(node_entry_el,XML_TAG_MEMBER);

                String fault_code =node_fault_el_member.getTextContent();
                String fault_string=getNextElementSiblingNode(node_fault_el_member).getTextContent();

                // DOMException is unchecked, so it is not caught below and reaches the caller of
                // parseXML.
                throw new DOMException(DOMException.VALIDATION_ERR, fault_code+" : "+fault_string);
            }

            // Descends through first element children (params, param, value, struct) to the first
            // member, then the loop walks that member's siblings.
            Node node=getSubsequentNode(node_entry_el,XML_TAG_MEMBER);

            while(node!=null)
            {
                // If two members share a name, the later one overwrites the earlier.
                m.putAll(getValue(node));

                node=getNextElementSiblingNode(node);
            }
        }
        catch(IOException | ParserConfigurationException e)
        {

        }

        return m;
    }

    public static HashMap<String,Object> getValue(Node node)
    {
        //"<member><name>...</name><value>...</value></member>"

        HashMap<String,Object> m=new HashMap<>();

        // Expects a member node whose first element child is name and whose next element sibling
        // is value.
        Node node_member_name_val_name =getNextElementChildNode(node);

        String            key          =node_member_name_val_name.getTextContent();
        Node              node_val_el  =getNextElementSiblingNode(node_member_name_val_name);
        Node              node_type    =getNextElementChildNode(node_val_el);
        Object            val          =null;

        // An untyped <value>text</value> has no element child, and its text is kept as a String.
        if (node_type==null)
        {
            //Simple

            val=node_val_el.getTextContent();
        }
        else
        {
            if (node_type.getNodeName().compareTo(XML_TAG_I4)==0)
            {
                // Non-numeric text throws NumberFormatException, which parseXML does not catch.
                val=Integer.parseInt(node_type.getTextContent());
            }
            else if (node_type.getNodeName().compareTo(XML_TAG_STRING)==0)
            {
                val=node_type.getTextContent();
            }
            else if (node_type.getNodeName().compareTo(XML_TAG_DATETIME_ISO8601)==0)
            {
                val=Misc.parseDate(node_type.getTextContent(),"yyyyMMdd'T'HH:mm:ss","UTC");
            }
            else if (node_type.getNodeName().compareTo(XML_TAG_ARRAY)==0)
            {
                //"<array><data><value><struct><member>...</member></struct></value></data></array>"

                List<HashMap<String,Object>> l=new ArrayList<>();

                val=l;

                // Follows array, then data, to the first value element.
                Node node_array_data_value_el=getSubsequentNode(node_type,XML_TAG_VALUE);

                while(node_array_data_value_el!=null)
                {
                    //"<value><struct><member>...</member></struct></value>"

                    HashMap<String,Object> sm=new HashMap<>();

                    // Follows value, then struct, to the first member; a struct with no members
                    // still adds an empty map below.
                    Node node_sm=getSubsequentNode(node_array_data_value_el,XML_TAG_MEMBER);

                    while(node_sm!=null)
                    {
                        sm.putAll(getValue(node_sm));

                        node_sm=getNextElementSiblingNode(node_sm);
                    }

                    l.add(sm);

                    node_array_data_value_el=getNextElementSiblingNode(node_array_data_value_el);
                }
            }
        }

        // Any other type tag, such as boolean or double, leaves val null, and the key is stored
        // with a null value.
        m.put(key,val);

        return m;
    }

    /**
     * Returns null when no element sibling follows; the member and array loops stop on that null.
     */
    public static Node getNextElementSiblingNode(Node node)
    {
        Node next;

        for(next=node.getNextSibling();next!=null;next=next.getNextSibling())
            if (next.getNodeType()==Node.ELEMENT_NODE)
                break;

        return next;
    }

    public static Node getNextElementChildNode(Node node)
    {
        Node next;

        for(next=node.getFirstChild();next!=null;next=next.getNextSibling())
            if (next.getNodeType()==Node.ELEMENT_NODE)
                break;

        return next;
    }

    /**
     * Follows only the first element child at each depth and never tries siblings, so it returns
     * null if the tag is not on that first-child path.
     */
    public static Node getSubsequentNode(Node node,String tag)
    {
        Node ret;

        for(ret=getNextElementChildNode(node);ret!=null;ret=getNextElementChildNode(ret))
            if (ret.getNodeName().compareTo(tag)==0)
                break;

        return ret;
    }
}
