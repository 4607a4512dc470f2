// Stand-in for the card-reader SDK's tax entry (com.elvevo.core.CoreTax): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreTax {
}
