// Stand-in for the card-reader SDK's plugin factory (com.elvevo.core.AndroidPluginConnector): builds a reader plugin from its constructor.
package com.elvevo.core;

import android.content.Context;

import java.lang.reflect.Constructor;

public class AndroidPluginConnector {
    public static Object getPluginInstanceWithContext(Constructor constructor, Context context) throws Exception {
        return constructor.newInstance(context);
    }

    public static Object getPluginInstance(Constructor constructor) throws Exception {
        return constructor.newInstance();
    }
}
