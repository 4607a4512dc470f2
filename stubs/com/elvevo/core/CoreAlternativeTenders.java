// Stand-in for the card-reader SDK's alternative-tender settings (com.elvevo.core.CoreAlternativeTenders): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreAlternativeTenders {
}
