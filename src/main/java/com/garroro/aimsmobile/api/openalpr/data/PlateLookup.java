/*
 * Top-level JSON reply from plate recognition, filled in by Gson.
 */
package com.garroro.aimsmobile.api.openalpr.data;

import java.util.List;

public class PlateLookup {

    public boolean error;

    public int version;

    public List<Result> results;

}
