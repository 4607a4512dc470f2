// Stand-in for the card-reader SDK's loyalty settings (com.elvevo.core.CoreLoyaltyConfig): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreLoyaltyConfig {
}
