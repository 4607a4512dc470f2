// Stand-in for the card-reader SDK's refund request without a prior sale (com.elvevo.core.CoreUnreferencedRefund): only the member the code calls.
package com.elvevo.core;

import com.elvevo.core.common.enums.TerminalCategory;

public class CoreUnreferencedRefund {
    private TerminalCategory terminalCategory;

    public void setTerminalCategory(TerminalCategory terminalCategory) {
        this.terminalCategory = terminalCategory;
    }
}
