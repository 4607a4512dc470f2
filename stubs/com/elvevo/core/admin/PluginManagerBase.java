// Stand-in for the card-reader SDK's plugin loader base (com.elvevo.core.admin.PluginManagerBase): the plugin class for each reader model.
package com.elvevo.core.admin;

import com.elvevo.core.common.enums.DeviceEnum;

import java.util.HashMap;

abstract class PluginManagerBase {
    protected HashMap<DeviceEnum, Class<?>> pluginClasses = new HashMap<>();

    abstract void initialize(DeviceEnum deviceName, HashMap<String, Object> startDeviceData);
}
