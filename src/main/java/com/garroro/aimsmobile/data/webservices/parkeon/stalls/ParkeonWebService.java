/*
 * Wraps a SOAP 1.1 enforcement service behind plain Java calls. Each public method puts its int
 * arguments into named PropertyInfo parameters. InvokeMethod builds a request in NAMESPACE, wraps
 * it in an envelope, and MakeCall posts it to URL with an HTTP Basic Authorization header.
 * MakeCall returns null when the call fails, and the Retrieve helpers turn a null or malformed
 * reply into an empty result. The id that startEnforcement returns is the session id passed to
 * getOccupancy, NonCommunicatingMetersExist and stopEnforcement.
 */
package com.garroro.aimsmobile.data.webservices.parkeon.stalls;

import com.garroro.aimsmobile.api.data.StallItem;
import com.garroro.aimsmobile.api.data.Zone;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.webservices.parkeon.stalls.data.ParkeonDataStructures.Map;
import com.garroro.aimsmobile.data.webservices.parkeon.stalls.data.ParkeonDataStructures.MapEntry;
import com.garroro.aimsmobile.util.Misc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.kobjects.base64.Base64;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ParkeonWebService {

    /**
     * Tells MakeCall how to cast the envelope's response; NONE skips reading the response
     * entirely.
     */
    public static enum SoapReturn
    {
        PRIMITIVE,
        COMPLEX,
        NONE
    }

    /* BEGIN CONFIG PARAMS */
    String NAMESPACE = "http://enforcement.paybyspace.parkeon.com/";
    String SOAP_ACTION = "";
    /**
     * The endpoint and credentials are read from Config when each instance is constructed, so a
     * changed setting only affects web service objects created afterwards.
     */
    String URL = Config.getParkeonURL();
    String USERNAME = Config.getParkeonUsername();
    String PASSWORD = Config.getParkeonPassword();
    /* END CONFIG PARAMS */

    public Zone[] getZones()
    {
        // One getParks call returns a key/value map whose keys are park ids. If that call fails,
        // the map is empty, no area calls follow and an empty array is returned.
        Integer[] parks = RetrieveParkFromMap(
                RetrieveMapFromSoap((SoapObject)InvokeMethod(SoapReturn.COMPLEX, "getParks")));

        List<Zone> results = new ArrayList<>();

        // Each park needs its own getControlAreas call, and their zones are appended in park
        // order. For example, parks 3 and 7 give two calls, with park 3's areas first.
        for(int park : parks) {
            PropertyInfo pi = new PropertyInfo();
            pi.setName("parkId");
            pi.setValue(park);
            results.addAll(RetrieveAreasFromMap(RetrieveMapFromSoap((SoapObject)InvokeMethod(SoapReturn.COMPLEX, "getControlAreas", pi))));
        }

        return results.toArray(new Zone[0]);

    }

    public int startEnforcement(int controlAreaId)
    {
        // Stays 0 when the call fails, so 0 means no session was started.
        int enforcementSessionId = 0;

        PropertyInfo pi = new PropertyInfo();
        pi.setName("controlAreaId");
        pi.setValue(controlAreaId);
        SoapPrimitive response = (SoapPrimitive)InvokeMethod(SoapReturn.PRIMITIVE, "startEnforcement", pi);

        if(response != null)
        {
            enforcementSessionId = Integer.parseInt(response.toString());
        }

        return enforcementSessionId;
    }

    public boolean NonCommunicatingMetersExist(int enforcementSessionId)
    {
        Map response;
        PropertyInfo pi = new PropertyInfo();
        pi.setName("enforcementSessionId");
        pi.setValue(enforcementSessionId);
        response = RetrieveMapFromSoap((SoapObject)InvokeMethod(SoapReturn.COMPLEX, "getNonCommunicatingMeters", pi));

        // RetrieveMapFromSoap never returns null, so only the entries array needs checking. A
        // failed call therefore reads as no non-communicating meters.
        return (response.entries != null && response.entries.length != 0);
    }

    public StallItem[] getOccupancy(int enforcementSessionId)
    {

        StallItem[] stalls;
        PropertyInfo pi = new PropertyInfo();
        pi.setName("enforcementSessionId");
        pi.setValue(enforcementSessionId);

        stalls = RetrieveStallsFromSoap((SoapObject)InvokeMethod(SoapReturn.COMPLEX, "getOccupancy", pi));

        return stalls;
    }

    public void stopEnforcement(int enforcementSessionId) {

        PropertyInfo pi = new PropertyInfo();
        pi.setName("enforcementSessionId");
        pi.setValue(enforcementSessionId);

        // With NONE the reply is not read, so a failed stop and a successful stop both end
        // silently.
        InvokeMethod(SoapReturn.NONE, "stopEnforcement", pi);

    }


    /********************************  Private Methods ********************************/


    private AttributeContainer InvokeMethod(SoapReturn returnType, String methodName, PropertyInfo... parameters) {
        SoapObject request = GetSoapObject(methodName);

        for (PropertyInfo pi : parameters) {
            request.addProperty(pi);
        }

        // Parameters are added in argument order before the envelope is built around the request.
        return MakeCall(returnType, GetEnvelope(request));
    }

    private SoapObject GetSoapObject(String methodName) {
        return new SoapObject(NAMESPACE, methodName);
    }

    private SoapSerializationEnvelope GetEnvelope(SoapObject request) {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        return envelope;
    }

    private AttributeContainer MakeCall(SoapReturn returnType, SoapSerializationEnvelope envelope) {
        HttpTransportSE aht;
        AttributeContainer response = null;
        aht = new HttpTransportSE(URL);
        aht.debug = true;

        try {

            List<HeaderProperty> headerList=new ArrayList<HeaderProperty>();
            // The Basic scheme sends "user:password" Base64-encoded on every call, since no
            // session state is kept between calls.
            headerList.add(new HeaderProperty("Authorization", "Basic " + Base64.encode((USERNAME + ":" + PASSWORD).getBytes())));
            aht.call(SOAP_ACTION, envelope, headerList);

            // The getResponse cast happens inside the try block, so a reply of the wrong kind also
            // ends in a null response.
            switch(returnType)
            {
                case PRIMITIVE:
                    response = (SoapPrimitive)envelope.getResponse();
                    break;
                case COMPLEX:
                    response = (SoapObject)envelope.getResponse();
                    break;
                case NONE:
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            response = null;
        }

        return response;
    }

    private static Integer[] RetrieveParkFromMap(Map map){

        List<Integer> integers = new ArrayList<>();

        // A null map or a map without entries gives an empty array rather than null.
        if(map != null && map.entries != null && map.entries.length > 0){
            for(MapEntry me : map.entries){
                integers.add(me.key);
            }
        }

        return integers.toArray(new Integer[0]);

    }

    private static List<Zone> RetrieveAreasFromMap(Map map){

        List<Zone> zones = new ArrayList<>();

        if(map != null && map.entries != null && map.entries.length > 0){
            for(MapEntry me : map.entries){
                Zone z = new Zone();
                // The numeric key becomes the zone code as a decimal string, which the zone
                // selection screen later parses back to an int.
                z.code = Integer.toString(me.key);
                z.description = me.value;

                zones.add(z);
            }
        }
        return zones;
    }

    private static StallItem[] RetrieveStallsFromSoap(SoapObject response) {

        SoapObject meter;
        List<StallItem> foundStalls = new ArrayList<StallItem>();

        try
        {
            // Each top-level property of the reply is treated as one meter, and meters with no
            // child properties are skipped.
            if (response.getPropertyCount() > 0)
            {
                for (int i = 0; i < response.getPropertyCount(); i++)
                {
                    meter = (SoapObject)response.getProperty(i);

                    if (meter.getPropertyCount() > 0)
                    {
                        String status = meter.getPropertyAsString("status");
                        String spaceNumber = meter.getPropertyAsString("spaceNumber");
                        // expirationDate is optional, so the stall's expiration date is set only
                        // when the meter carries one.
                        String expirationDateStr = meter.hasProperty("expirationDate") ? meter.getPropertyAsString("expirationDate") : null;

                        StallItem result = new StallItem();

                        result.StatusCode = status;
                        result.StallNumber = spaceNumber;

                        if(expirationDateStr != null)
                        {
                            Date expirationDate = Misc.parseISO8601Date(expirationDateStr);
                            result.SetExpirationDate(expirationDate);
                        }

                        foundStalls.add(result);
                    }
                }
            }
        }
        catch (Exception e)
        {
            //response may be null or malformed if the call failed
        }

        // Stalls parsed before an exception are kept, so a failure part way through returns a
        // partial list.
        StallItem[] stalls = foundStalls.toArray(new StallItem[0]);
        return stalls;

    }

    private static Map RetrieveMapFromSoap(SoapObject response) {

        Map result = new Map();

        try {

            // Only the reply's first property is read, and it is expected to hold one child per
            // entry, each with "key" and "value".
            if (response.getPropertyCount() > 0) {

                SoapObject soapEntry = (SoapObject) response.getProperty(0);

                if (soapEntry.getPropertyCount() > 0) {

                    List<MapEntry> entries = new ArrayList<>(soapEntry.getPropertyCount());

                    for (int i = 0; i < soapEntry.getPropertyCount(); i++) {

                        SoapObject mapEntry = (SoapObject) soapEntry.getProperty(i);
                        int mKey = Integer.parseInt(mapEntry.getPropertyAsString("key"));
                        String mVal = mapEntry.getPropertyAsString("value");
                        MapEntry entry = new MapEntry();
                        entry.key = mKey;

                        if (mVal != null) {
                            entry.value = mVal;
                        }

                        entries.add(entry);
                    }

                    // entries is assigned only after every entry parses, so one non-numeric key
                    // leaves it unset and callers see no entries.
                    result.entries = entries.toArray(new MapEntry[0]);
                }
            }

        }catch (Exception e){

        }

        return result;
    }

}
