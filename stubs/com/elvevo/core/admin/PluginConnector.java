// Stand-in for the card-reader SDK's plugin connection (com.elvevo.core.admin.PluginConnector).
package com.elvevo.core.admin;

public interface PluginConnector {
}
