// Stand-in for the card-reader SDK's tip/tax setting entry (com.elvevo.core.CoreSetting): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreSetting {
}
