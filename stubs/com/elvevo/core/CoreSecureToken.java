// Stand-in for the card-reader SDK's secure-token request (com.elvevo.core.CoreSecureToken): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreSecureToken {
}
