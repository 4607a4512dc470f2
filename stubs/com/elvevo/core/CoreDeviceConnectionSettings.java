// Stand-in for the card-reader SDK's reader connection settings (com.elvevo.core.CoreDeviceConnectionSettings): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreDeviceConnectionSettings {
}
