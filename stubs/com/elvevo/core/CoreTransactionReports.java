// Stand-in for the card-reader SDK's transaction report (com.elvevo.core.CoreTransactionReports): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreTransactionReports {
}
