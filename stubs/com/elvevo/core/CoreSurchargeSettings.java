// Stand-in for the card-reader SDK's surcharge settings (com.elvevo.core.CoreSurchargeSettings): only the member the code calls.
package com.elvevo.core;

public class CoreSurchargeSettings {
    private Boolean enable;

    public Boolean getEnable() {
        return enable;
    }
}
