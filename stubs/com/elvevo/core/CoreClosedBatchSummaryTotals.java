// Stand-in for the card-reader SDK's closed-batch totals (com.elvevo.core.CoreClosedBatchSummaryTotals): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreClosedBatchSummaryTotals {
}
