// Stand-in for the card-reader SDK's dual-pricing details (com.elvevo.core.CoreDualPricing): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreDualPricing {
}
