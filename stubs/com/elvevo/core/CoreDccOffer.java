// Stand-in for the card-reader SDK's currency-conversion offer (com.elvevo.core.CoreDccOffer): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreDccOffer {
}
