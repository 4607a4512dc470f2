// Stand-in for the card-reader SDK's loyalty-card data (com.elvevo.core.CoreLoyaltyCardData): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreLoyaltyCardData {
}
