// Stand-in for the card-reader SDK's card-range lookup response (com.elvevo.core.CoreBinLookupResponse): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreBinLookupResponse {
}
