// Stand-in for the card-reader SDK's CA certificate entry (com.elvevo.core.CoreCaCertificate): only named as a type by the code, so it has no members.
package com.elvevo.core;

public class CoreCaCertificate {
}
