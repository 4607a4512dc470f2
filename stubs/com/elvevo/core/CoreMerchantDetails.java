// Stand-in for the card-reader SDK's merchant details (com.elvevo.core.CoreMerchantDetails): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreMerchantDetails {
}
