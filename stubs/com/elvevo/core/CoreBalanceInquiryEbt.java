// Stand-in for the card-reader SDK's EBT balance inquiry (com.elvevo.core.CoreBalanceInquiryEbt): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreBalanceInquiryEbt {
}
