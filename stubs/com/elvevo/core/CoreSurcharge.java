// Stand-in for the card-reader SDK's surcharge details (com.elvevo.core.CoreSurcharge): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreSurcharge {
}
