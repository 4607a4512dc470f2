// Stand-in for the card-reader SDK's closed-batches response (com.elvevo.core.CoreClosedBatchesDataResponse): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreClosedBatchesDataResponse {
}
