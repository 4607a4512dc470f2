// Stand-in for the card-reader SDK's CVV-check result (com.elvevo.core.common.enums.CvvResponseCode): only the constants the code uses.
package com.elvevo.core.common.enums;

public enum CvvResponseCode {
}
