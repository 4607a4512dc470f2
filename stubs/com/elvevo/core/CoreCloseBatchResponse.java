// Stand-in for the card-reader SDK's close-batch response (com.elvevo.core.CoreCloseBatchResponse): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreCloseBatchResponse {
}
