/*
 * Small debugging helpers that turn a byte array or a resource id into readable text.
 */
package com.obronex.eco2.util;

import android.content.res.Resources;

import androidx.annotation.AnyRes;

import com.obronex.eco2.base.Eco2Application;

public class DebugHelper {

    /**
     * Prints signed byte values in array form, e.g. {1, -2} gives "[1, -2]" and an empty array
     * gives "[]".
     */
    public static String stringify(byte[] bytes)
    {
        StringBuilder sb;

        sb = new StringBuilder("[");

        if(bytes.length > 0)
        {
            sb.append(bytes[0]);

            for(int i = 1;i < bytes.length;i++)
            {
                sb.append(", ").append(bytes[i]);
            }
        }

        sb.append("]");

        return sb.toString();
    }

    /**
     * Builds the symbolic name of a resource from its type and entry names, e.g. "R.string.ok".
     */
    public static String resourceName(@AnyRes int resourceId) {
        Resources res = Eco2Application.getAppContext().getResources();
        return "R." + res.getResourceTypeName(resourceId) + "." + res.getResourceEntryName(resourceId);
    }
}
