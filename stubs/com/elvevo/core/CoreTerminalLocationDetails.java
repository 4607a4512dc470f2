// Stand-in for the card-reader SDK's terminal address (com.elvevo.core.CoreTerminalLocationDetails): only the members the code calls.
package com.elvevo.core;

public class CoreTerminalLocationDetails {
    private String address1;
    private String address2;

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }
}
