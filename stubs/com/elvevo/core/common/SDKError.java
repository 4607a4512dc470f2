// Stand-in for the card-reader SDK's error marker (com.elvevo.core.common.SDKError).
package com.elvevo.core.common;

public interface SDKError {
}
