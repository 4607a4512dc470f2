// Stand-in for the card-reader SDK's chip application entry (com.elvevo.core.CoreApplication): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreApplication {
}
