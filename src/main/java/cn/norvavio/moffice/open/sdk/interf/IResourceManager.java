package cn.norvavio.moffice.open.sdk.interf;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Resources of the host app, looked up by name or id for the plugin's layouts.
 */
public interface IResourceManager {

    Context getContext();

    int getDefaultRipperColor();

    int getAnimId(String name);

    int getAttrId(String name);

    int getStyleId(String name);

    Object getStyleableId(String name);

    float getDimenById(int id);

    int getIntegerById(int id);

    Drawable getDrawable(String name);

    Drawable getDrawableById(int id);

    String getString(String name);

    String getStringById(int id, Object... args);
}
