/*
 * Talks to a remote parking service by sending XML-RPC style method calls as HTTP POST bodies.
 * CreateSession returns a numeric session id. The caller keeps that id and passes it to
 * GetConfiguration, GetZones and GetTickets, which wrap it in an invoke_session call, and finally
 * to TerminateSession. Each body is built by getXML and getParamsXML, sent by makeRESTCall, and
 * the reply is turned into a map by WhooshXMLParser.parseXML, from which values are read by key.
 * SAXException from the parser is swallowed, so an unreadable reply gives a null or empty result,
 * but a fault reply throws DOMException, which passes up uncaught.
 */
package com.garroro.aimsmobile.data.webservices.parkeon.whoosh;

import android.text.TextUtils;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.api.AIMSAPIConnectException;
import com.garroro.aimsmobile.api.data.Zone;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.webservices.parkeon.whoosh.data.WhooshDataStructures;
import com.garroro.aimsmobile.util.Misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.xml.sax.SAXException;

public class WhooshWebService
{
    /**
     * Sent as the service and version members of create_session.
     */
    public static final String serviceType = "control";
    public static final String versionType = "3";

    public int CreateSession()
            throws AIMSAPIConnectException
    {
        // Each value is a ready-made typed XML fragment, because getParamsXML inserts values
        // verbatim.
        String xml = getXML("create_session",
                new BasicNameValuePair("requester","<string>"+ Config.getWhooshRequester() +"</string>"),
                new BasicNameValuePair("service","<string>"+serviceType+"</string>"),
                new BasicNameValuePair("version","<i4>"+versionType+"</i4>"));

        String resp = makeRESTCall(xml);

        HashMap<String,Object> map=null;

        try
        {
            map=WhooshXMLParser.parseXML(resp);
        }
        catch(SAXException e)
        {

        }

        Integer session_id=null;
        if (map!=null && map.containsKey("session_id"))
        {
            // The cast needs session_id typed as i4: the parser yields Integer for i4 but String
            // for string or untyped values.
            session_id=(Integer)map.get("session_id");
        }

        // Covers both an unparsable reply (map is null) and a reply without the key.
        if (session_id==null)
            throw new AIMSAPIConnectException(new Exception("No session_id in response"));

        return session_id;
    }

    public HashMap<String,Object> GetConfiguration(int session_id)
            throws AIMSAPIConnectException
    {
        // get_configuration takes no arguments, so getParamsXML() with no pairs sends an empty
        // struct.
        String xml = getXML("invoke_session",
                new BasicNameValuePair("session_id" , "<i4>"+ Integer.toString(session_id)+"</i4>"),
                new BasicNameValuePair("method"     , "<string>"+"get_configuration"+"</string>"),
                new BasicNameValuePair("parameters" , getParamsXML()));

        String resp = makeRESTCall(xml);

        HashMap<String,Object> map=null;

        try
        {
            map=WhooshXMLParser.parseXML(resp);
        }
        catch(SAXException e)
        {

        }

        // Null when the reply could not be parsed; callers such as GetZones must check for it.
        return map;
    }

    /**
     * Connection errors are swallowed, so an empty array can mean either a failed call or no
     * zones.
     */
    public Zone[] GetZones(int session_id)
    {
        List<Zone> list=new ArrayList<>();

        try
        {
            HashMap<String,Object> config=GetConfiguration(session_id);

            Object o=config!=null ? config.get("zones") : null;

            if (o instanceof List)
            {
                List<?> zones=(List<?>)o;

                for(Object item:zones)
                {
                    if (item instanceof HashMap<?,?>)
                    {
                        HashMap<?,?> m=(HashMap<?,?>)item;

                        Zone z       =new Zone();
                        // The numeric id becomes the code as decimal text; for example, id 12
                        // gives "12".
                        z.code       =Integer.toString((Integer)m.get("id"));
                        // The description is the member named "en-US" in each zone struct.
                        z.description=(String)m.get("en-US");

                        list.add(z);
                    }
                }
            }
        }
        catch(AIMSAPIConnectException e)
        {

        }

        return list.toArray(new Zone[0]);
    }

    public WhooshDataStructures.Ticket[] GetTickets(int session_id,Integer zone,String plate,Date utc_max_start_time,Date utc_min_end_time)
        throws AIMSAPIConnectException
    {
        List<BasicNameValuePair> def_params=new ArrayList<>();

        // Each filter is added only when non-null, so with all four null the server gets an empty
        // parameters struct.
        if (zone!=null)                 def_params.add(new BasicNameValuePair("zone"                ,"<i4>"+Integer.toString(zone)+"</i4>"));
        // Plate text is HTML-escaped because it goes straight into the XML; numbers and formatted
        // dates contain no markup characters.
        if (plate!=null)                def_params.add(new BasicNameValuePair("plate"               ,"<string>"+TextUtils.htmlEncode(plate)+"</string>"));
        // The pattern is year, month and day, a literal T, then hours:minutes:seconds in UTC,
        // which is the same pattern the parser uses to read dateTime.iso8601 values.
        if (utc_max_start_time!=null)   def_params.add(new BasicNameValuePair("utc_max_start_time"  ,"<dateTime.iso8601>"+Misc.formatDate(utc_max_start_time,"yyyyMMdd'T'HH:mm:ss","UTC")+"</dateTime.iso8601>"));
        if (utc_min_end_time!=null)     def_params.add(new BasicNameValuePair("utc_min_end_time"    ,"<dateTime.iso8601>"+Misc.formatDate(utc_min_end_time,"yyyyMMdd'T'HH:mm:ss","UTC")+"</dateTime.iso8601>"));

        String params_xml = getParamsXML(def_params.toArray(new BasicNameValuePair[0]));

        String xml = getXML("invoke_session",
                new BasicNameValuePair("session_id" , "<i4>"+ Integer.toString(session_id)+"</i4>"),
                new BasicNameValuePair("method"     , "<string>"+"get_tickets"+"</string>"),
                new BasicNameValuePair("parameters" , params_xml));

        String resp = makeRESTCall(xml);

        HashMap<String,Object> map=null;

        try
        {
            map=WhooshXMLParser.parseXML(resp);
        }
        catch(SAXException e)
        {

        }

        List<WhooshDataStructures.Ticket> list=new ArrayList<>();

        Object o=map!=null ? map.get("tickets") : null;

        if (o instanceof List)
        {
            List<?> tickets=(List<?>)o;

            for(Object item:tickets)
            {
                if (item instanceof HashMap<?,?>)
                {
                    HashMap<?,?> m=(HashMap<?,?>)item;

                    WhooshDataStructures.Ticket t=new WhooshDataStructures.Ticket();
                    // The casts expect the parser's types: i4 as Integer, string as String and
                    // dateTime.iso8601 as the Date parsed by Misc.parseDate; a missing key leaves
                    // the field null.
                    t.unique_id     =(Integer)m.get("unique_id");
                    t.zone          =(Integer)m.get("zone");
                    t.usertype      =(Integer)m.get("user_type");
                    t.plate         =(String)m.get("plate");
                    t.startDate     =(Date)m.get("utc_start_time");
                    t.endDate       =(Date)m.get("utc_end_time");

                    list.add(t);
                }
            }
        }

        return list.toArray(new WhooshDataStructures.Ticket[0]);
    }

    public void TerminateSession(int session_id)
            throws AIMSAPIConnectException
    {
        String xml = getXML("terminate_session",
                new BasicNameValuePair("sessionid","<i4>"+Integer.toString(session_id)+"</i4>"));

        // The reply is discarded, so only transport errors, as AIMSAPIConnectException, or offline
        // mode are reported.
        makeRESTCall(xml);
    }

    /*
        Miscellaneous
     */

    public String getBaseURI()
    {
        return Config.getWhooshURL();
    }

    /**
     * For example, getXML("m", new BasicNameValuePair("a","<i4>1</i4>")) yields a methodCall with
     * methodName m and one param whose value is
     * <struct><member><name>a</name><value><i4>1</i4></value></member></struct>.
     */
    public String getXML(String resource, BasicNameValuePair... args)
    {
        String methodName = "<methodName>"+resource+"</methodName>";

        return "<?xml version=\"1.0\"?><methodCall>"+methodName+
                "<params><param><value>"+
                getParamsXML(args)+
                "</value></param></params></methodCall>";
    }

    /**
     * Names and values are appended without escaping, so each value must already be valid XML; a
     * nested struct from this same method can be a value, as GetTickets does.
     */
    public String getParamsXML(BasicNameValuePair... args)
    {
        StringBuilder sb_params=new StringBuilder();
        sb_params.append("<struct>");

        for(BasicNameValuePair p:args)
        {
            sb_params.append("<member>");
            sb_params.append("<name>"+p.getName()+"</name>");
            sb_params.append("<value>"+p.getValue()+"</value>");
            sb_params.append("</member>");
        }

        sb_params.append("</struct>");

        return sb_params.toString();
    }

    private String makeRESTCall(String xml)
            throws AIMSAPIConnectException
    {
        // Checked before any request is built, so offline mode never touches the network.
        if (AIMSMobile.isOfflineMode())
            throw new AIMSAPIConnectException(new Exception("Offline mode enabled"));

        HttpPost rb=new HttpPost();

        try
        {
            ((HttpRequestBase) rb).setURI(new URI(getBaseURI()));
            ((HttpRequestBase) rb).addHeader("Content-Type","text/xml");

            rb.setEntity(new StringEntity(xml));
        }
        catch(URISyntaxException e)
        {
            throw new AIMSAPIConnectException(e);
        }
        catch(IllegalArgumentException e)
        {
            throw new AIMSAPIConnectException(e);
        }
        catch(UnsupportedEncodingException e)
        {
            throw new AIMSAPIConnectException(e);
        }

        try
        {
            BasicHttpParams params = new BasicHttpParams();
            // Allows 10 seconds to connect and 30 seconds of socket inactivity while waiting for
            // data; a new client with these limits is made for every call.
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 30000);

            HttpClient client=new DefaultHttpClient(params);

            HttpResponse resp;
            resp=client.execute(rb);

            StringBuilder sb=new StringBuilder();

            BufferedReader reader=new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));

            String line;
            // readLine drops line breaks, so the returned text is all lines joined with no
            // newlines.
            while((line=reader.readLine())!=null)
                sb.append(line);

            String json=sb.toString();

            return json;
        }
        catch(IOException e)
        {
            // Timeouts and other I/O failures during execute or reading are wrapped in the same
            // exception type as the request-building errors.
            throw new AIMSAPIConnectException(e);
        }
    }
}
