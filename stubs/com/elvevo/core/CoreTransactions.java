// Stand-in for the card-reader SDK's transaction list (com.elvevo.core.CoreTransactions): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreTransactions {
}
