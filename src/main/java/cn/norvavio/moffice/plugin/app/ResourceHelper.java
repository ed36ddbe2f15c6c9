/*
 * Wraps a Context as an IResourceManager. Names are turned into ids with Resources.getIdentifier
 * in the context's own package, while calls that take an id go straight to the platform, which
 * throws for an unknown id. getResourceProxy prefers the application context, so a proxy can
 * outlive any activity.
 */
package cn.norvavio.moffice.plugin.app;

import android.content.Context;
import android.graphics.drawable.Drawable;

import cn.norvavio.moffice.open.sdk.interf.IResourceManager;

/**
 * Serves the app's own resources to the plugin and to InflaterHelper, looked up by name or id.
 */
public class ResourceHelper {

    public static IResourceManager getResourceProxy(Context context) {
        // Falls back to the given context when no application context is returned.
        Context app = context.getApplicationContext();
        return new ResourceProxy(app != null ? app : context);
    }

    static class ResourceProxy implements IResourceManager {
        private final Context mContext;

        ResourceProxy(Context context) {
            mContext = context;
        }

        /**
         * 0 when the app has no resource of that name and type.
         */
        private int id(String name, String type) {
            // For example, id("abc", "string") gives R.string.abc of this package, or 0 when there
            // is none.
            return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
        }

        @Override
        public Context getContext() {
            return mContext;
        }

        @Override
        public int getDefaultRipperColor() {
            // A null theme reads the colour without any theme attributes.
            return mContext.getResources().getColor(R.color.wps_lite_ripple, null);
        }

        @Override
        public int getAnimId(String name) {
            return id(name, "anim");
        }

        @Override
        public int getAttrId(String name) {
            return id(name, "attr");
        }

        @Override
        public int getStyleId(String name) {
            return id(name, "style");
        }

        /**
         * Styleables are arrays of the R class, not resources, so they are read from it; null when
         * there is none of that name.
         */
        @Override
        public Object getStyleableId(String name) {
            try {
                // For the name "Foo" this reads the static field R$styleable.Foo, which is an
                // int[] or an Integer index; a missing class or field yields null.
                return Class.forName(mContext.getPackageName() + ".R$styleable").getField(name).get(null);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public float getDimenById(int id) {
            return mContext.getResources().getDimension(id);
        }

        @Override
        public int getIntegerById(int id) {
            return mContext.getResources().getInteger(id);
        }

        @Override
        public Drawable getDrawable(String name) {
            int id = id(name, "drawable");
            // Checked for 0 first, since asking for drawable 0 throws rather than returning null.
            return id != 0 ? mContext.getDrawable(id) : null;
        }

        @Override
        public Drawable getDrawableById(int id) {
            return mContext.getDrawable(id);
        }

        @Override
        public String getString(String name) {
            int id = id(name, "string");
            return id != 0 ? mContext.getString(id) : null;
        }

        @Override
        public String getStringById(int id, Object... args) {
            // Without args the unformatted getString is used, so a literal % in the text is left
            // as it is.
            return args != null && args.length > 0 ? mContext.getString(id, args) : mContext.getString(id);
        }
    }
}
