// Stand-in for the card-reader SDK's available-balance entry (com.elvevo.core.CoreAvailableBalance): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreAvailableBalance {
}
