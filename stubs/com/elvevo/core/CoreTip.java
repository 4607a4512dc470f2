// Stand-in for the card-reader SDK's tip details (com.elvevo.core.CoreTip): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreTip {
}
