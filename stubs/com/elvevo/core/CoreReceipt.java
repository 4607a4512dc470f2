// Stand-in for the card-reader SDK's receipt (com.elvevo.core.CoreReceipt): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreReceipt {
}
