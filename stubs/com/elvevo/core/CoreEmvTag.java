// Stand-in for the card-reader SDK's chip data tag (com.elvevo.core.CoreEmvTag): tag number and value, both as hex text.
package com.elvevo.core;

public class CoreEmvTag {
    private String hex;
    private String value;

    public String getHex() {
        return hex;
    }

    public String getValue() {
        return value;
    }
}
