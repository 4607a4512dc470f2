// Stand-in for the card-reader SDK's base of its response objects (com.elvevo.core.common.ResponseJson): the object as JSON.
package com.elvevo.core.common;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class ResponseJson {
    public JsonObject getAsJsonObject() {
        return new Gson().toJsonTree(this).getAsJsonObject();
    }
}
