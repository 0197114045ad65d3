/*
 * Looks up a resource id in the context's own package from a resource type tag and an entry name,
 * so resources can be reached by name at run time. The string and color helpers are built on that
 * lookup.
 */
package com.sollarix.utils;

import android.content.Context;

public class ResourceHelper {
    public static int getIdByName(Context context, String tag, String name) {
        // Stays 0 for a tag that matches none of the types below, e.g. "menu". 0 is also what
        // getIdentifier returns for a name it cannot find.
        int result = 0;
        if ("layout".equals(tag)) {
            result = context.getResources().getIdentifier(name, "layout",
                    context.getPackageName());
        }
        if ("drawable".equals(tag)) {
            result = context.getResources().getIdentifier(name, "drawable",
                    context.getPackageName());
            // A name not found under drawable is retried under mipmap, so icons kept in mipmap
            // folders resolve through the same tag.
            if(result <= 0) {
                result = context.getResources().getIdentifier(name, "mipmap",
                        context.getPackageName());
            }
        }
        if ("id".equals(tag)) {
            result = context.getResources().getIdentifier(name, "id",
                    context.getPackageName());
        }
        if ("style".equals(tag)) {
            result = context.getResources().getIdentifier(name, "style",
                    context.getPackageName());
        }
        if ("attr".equals(tag)) {
            result = context.getResources().getIdentifier(name, "attr",
                    context.getPackageName());
        }
        if ("styleable".equals(tag)) {
            result = context.getResources().getIdentifier(name, "styleable",
                    context.getPackageName());
        }
        if ("string".equals(tag)) {
            result = context.getResources().getIdentifier(name, "string",
                    context.getPackageName());
        }
        if ("color".equals(tag)) {
            result = context.getResources().getIdentifier(name, "color",
                    context.getPackageName());
        }
        if ("dimen".equals(tag)) {
            result = context.getResources().getIdentifier(name, "dimen",
                    context.getPackageName());
        }
        if ("raw".equals(tag)) {
            result = context.getResources().getIdentifier(name, "raw",
                    context.getPackageName());
        }

        return result;
    }

    public static String getStringById(Context context, String name) {
        // An unknown name gives id 0, and getString then throws Resources.NotFoundException, so
        // the name must exist.
        return context.getString(getIdByName(context, "string", name));
    }

    public static int getColorById(Context context, String name) {
        // As with strings, a missing color name leads to a lookup of id 0, which throws.
        return context.getResources().getColor(getIdByName(context, "color", name));
    }
}
