// Stand-in for the card-reader SDK's refund response (com.elvevo.core.CoreRefundResponse): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreRefundResponse {
}
