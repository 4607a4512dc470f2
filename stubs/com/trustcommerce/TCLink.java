// Stand-in for the card-payment gateway's client library (com.trustcommerce.TCLink), which no registry serves: no
// gateway is reached, so every request is declined.
package com.trustcommerce;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class TCLink {
    public Map submit(Properties request) {
        Map<String, String> result = new HashMap<>();
        result.put("status", "decline");
        result.put("error", "payment gateway not available");
        return result;
    }
}
