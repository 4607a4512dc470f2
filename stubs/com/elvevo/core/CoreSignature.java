// Stand-in for the card-reader SDK's signature request (com.elvevo.core.CoreSignature): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreSignature {
}
