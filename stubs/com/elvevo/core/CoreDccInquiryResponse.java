// Stand-in for the card-reader SDK's currency-conversion inquiry response (com.elvevo.core.CoreDccInquiryResponse): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreDccInquiryResponse {
}
