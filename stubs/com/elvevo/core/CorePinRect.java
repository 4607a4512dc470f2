// Stand-in for the card-reader SDK's PIN-pad key rectangle (com.elvevo.core.CorePinRect): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CorePinRect {
}
