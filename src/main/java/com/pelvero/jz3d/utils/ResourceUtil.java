/*
 * Resolves resource ids from names through Resources.getIdentifier, always searching the calling
 * context's own package. Each method differs only in the resource type it asks for. A name with no
 * match gives 0, which the caller must check before using the id.
 */
package com.pelvero.jz3d.utils;

import android.content.Context;

/**
 * 按资源名称查找各类资源ID
 */
public class ResourceUtil {


    /**
     * 获取ID-Layout
     */
    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    /**
     * 获取ID--string
     */
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * 获取ID Drawable
     */
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
    public static int getMipmapId(Context context, String name) {
        // Mipmap counterpart of getDrawableId; a name placed under drawable is not found by this
        // call.
        return context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
    }

    /**
     * 获取id—Style
     */
    public static int getStyleId(Context context, String name) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }

    /**
     * 获取—Id
     */
    public static int getId(Context context, String name) {
        // The id type covers view ids declared in layouts, not the ids of other resource types.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * 获取—Color
     */
    public static int getColorId(Context context, String name) {
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }

    /**
     * 获取—AnimId
     */
    public static int getAnimId(Context context, String name) {
        return context.getResources().getIdentifier(name, "anim", context.getPackageName());
    }

}
