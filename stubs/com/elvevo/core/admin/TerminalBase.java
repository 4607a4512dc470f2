// Stand-in for the card-reader SDK's terminal base (com.elvevo.core.admin.TerminalBase): the members the SDK files call; nothing in the stand-in extends it.
package com.elvevo.core.admin;

import com.elvevo.core.CoreSettings;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.LogLevel;

abstract class TerminalBase implements TerminalConnector {
    abstract void releaseResources();

    abstract void sendToQueue(EventTypeEnum type, String key, Object value);

    abstract TerminalContextManager getTerminalContextManager();

    abstract boolean getOfflineMode();

    abstract CoreSettings getSettings();

    abstract void log(String message, LogLevel level);
}
