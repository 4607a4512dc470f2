/*
 * Groups two enums listing the selectable printer models and card reader models, each constant
 * carrying a display string returned by getPrompt; both enums include a PrinterDisabled constant
 * whose prompt marks the device as disabled.
 */
package com.garroro.aimsmobile.hardware;

public class DeviceTypes {
    public enum Printers {
        iMZ220("iMZ 220"),

        QLn320("QLn 320"),

        RW220("RW 220"),

        RW420("RW 420"),

        ZQ510("ZQ 510 / ZQ 511"),

        PrinterDisabled("Device Disabled")

        ;

        private final String prompt;

        private Printers(String prompt) {
            this.prompt = prompt;
        }
        public String getPrompt() {
            return this.prompt;
        }
    }

    public enum CardReaders {
        WisePad3("WisePad3"),

        PrinterDisabled("Device Disabled")

        ;

        private final String prompt;

        private CardReaders(String prompt) {
            this.prompt = prompt;
        }
        public String getPrompt() {
            return this.prompt;
        }
    }
}
