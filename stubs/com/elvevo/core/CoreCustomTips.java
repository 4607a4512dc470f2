// Stand-in for the card-reader SDK's custom tip settings (com.elvevo.core.CoreCustomTips): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreCustomTips {
}
