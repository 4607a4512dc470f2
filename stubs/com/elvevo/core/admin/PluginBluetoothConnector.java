// Stand-in for the card-reader SDK's Bluetooth plugin connection (com.elvevo.core.admin.PluginBluetoothConnector).
package com.elvevo.core.admin;

import android.content.Context;

class PluginBluetoothConnector implements PluginConnector {
    private final TerminalBase terminal;
    private final Context context;

    PluginBluetoothConnector(TerminalBase terminal, Context context) {
        this.terminal = terminal;
        this.context = context;
    }
}
