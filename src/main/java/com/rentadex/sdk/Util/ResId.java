/*
 * Reads a resource id by name through reflection. For example, ("id", "rentadex_activity") gives
 * the static int field of com.rentadex.sdk.R$id. An unknown type or name throws
 * IllegalArgumentException.
 */
package com.rentadex.sdk.Util;

import com.rentadex.sdk.R;

public class ResId {
    // The id of the resource `name` of the given type ("id", "layout", ...) in com.rentadex.sdk.R.
    public static int getResId(String type, String name) {
        try {
            return Class.forName(R.class.getName() + "$" + type).getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No resource " + type + "/" + name, e);
        }
    }
}
