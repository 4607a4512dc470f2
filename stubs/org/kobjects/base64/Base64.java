// Stand-in for the SOAP library's Base64 helper (org.kobjects.base64.Base64).
package org.kobjects.base64;

public class Base64 {
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
