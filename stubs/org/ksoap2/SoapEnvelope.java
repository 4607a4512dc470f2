// Stand-in for the SOAP library's envelope base (org.ksoap2.SoapEnvelope): SOAP 1.1 only.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    protected SoapEnvelope(int version) {
        if (version != VER11) {
            throw new IllegalArgumentException("Only SOAP 1.1 is supported");
        }
    }

    // The request as a SOAP 1.1 envelope document.
    public abstract String createRequest();

    // Reads a response envelope. A SOAP fault is thrown as an IOException.
    public abstract void parseResponse(InputStream in) throws IOException;
}
