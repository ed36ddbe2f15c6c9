/*
 * Static helpers turn layout attribute strings into colors, drawables, pixel sizes, gravity flags
 * and localized strings. Most lookups go through the resource manager from
 * PluginHelper.getResourceManager(), and most fall back to null, 0 or the raw input when no
 * manager is set. Parsed colors, sizes, strings and some drawables are memoized in the named
 * KLayoutCache instances, keyed by the raw attribute string, so a cached result is returned until
 * the caches are cleared, for example through clean(). parseDrawable(String) tries
 * parseColor(String) before a drawable name, and convertStringToIcon seeds the drawable cache that
 * parseDrawable reads.
 */
package cn.norvavio.moffice.common.klayout.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build.VERSION;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.norvavio.moffice.open.sdk.interf.IResourceManager;

import java.util.Locale;
import java.util.regex.Pattern;

public class InflaterHelper {
    /**
     * This is 2^24, one past the largest 24-bit RGB value; ints whose magnitude is below it are
     * read as RGB with no alpha.
     */
    private static final int MAX_COLOR_VALUE = 16777216;
    /**
     * Shared scratch object that each getDensity call refills from the default display before
     * reading density.
     */
    private static DisplayMetrics metrics = new DisplayMetrics();

    /**
     * Drops every named cache from the pool, and the next get*Cache call builds an empty one; the
     * dropped caches are not evicted here.
     */
    public static void clean() {
        KLayoutCache.clear();
    }

    /**
     * Decodes a Base64 image, rescales its density and stores the drawable in the drawable cache
     * under url, so a later parseDrawable(url) returns it without decoding again. Returns null for
     * an empty string, bytes BitmapFactory cannot decode, or any exception.
     */
    public static Drawable convertStringToIcon(String url, String base64) {
        try {
            if (TextUtils.isEmpty(base64)) {
                return null;
            }
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                return null;
            }
            if (PluginHelper.getResourceManager() != null && PluginHelper.getResourceManager().getContext() != null) {
                // Divides the bitmap density by the display scale and truncates, so 480 with a
                // display density of 3.0 becomes 160. Skipped when there is no resource manager or
                // context.
                bitmap.setDensity((int) (bitmap.getDensity() / getDensity(PluginHelper.getResourceManager().getContext())));
            }
            Drawable bitmapDrawable = new BitmapDrawable(bitmap);
            KLayoutCache.getDrawableCache().put(url, bitmapDrawable);
            return bitmapDrawable;
        } catch (Exception e) {
            return null;
        }
    }

    public static int dip2px(Context context, float dp) {
        // Adds 0.5 before truncating to round: 10dp at density 2.75 gives 27.5 + 0.5 = 28.
        // Truncation goes toward zero, so -10dp gives -27, not -28.
        return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * A color of -1 means "use the default". An explicit Color.WHITE (-1) therefore also gets the
     * default ripple color. Color.LTGRAY is used when there is no resource manager.
     */
    @TargetApi(21)
    static Drawable getDefaultRippleDrawable(Drawable drawable, int color) {
        int defaultRipperColor = PluginHelper.getResourceManager() != null ? PluginHelper.getResourceManager().getDefaultRipperColor() : Color.LTGRAY;
        if (color == -1) {
            color = defaultRipperColor;
        }
        // With a null mask the ripple is masked against the content drawable, which stays the
        // visible background.
        return new RippleDrawable(ColorStateList.valueOf(color), drawable, null);
    }

    /**
     * Reads the default display's metrics, not the context's resources.
     */
    public static float getDensity(Context context) {
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        // Display density scale, for example 2.0 on a 320 dpi screen.
        return metrics.density;
    }

    private static Drawable getDrawable(int id) {
        IResourceManager resourceManager = PluginHelper.getResourceManager();
        // Callers treat null as an unresolved drawable.
        return resourceManager != null ? resourceManager.getDrawableById(id) : null;
    }

    private static Drawable getDrawableByName(String name) {
        IResourceManager resourceManager = PluginHelper.getResourceManager();
        return resourceManager != null ? resourceManager.getDrawable(name) : null;
    }

    /**
     * Maps one token to a Gravity constant. On API 17+, left and right become START and END, so
     * they mirror under RTL. Unknown tokens, and start/end below API 17, give 0.
     * Tokens are not trimmed.
     */
    private static int gravity(String token) {
        // Starts at CENTER so a "center" token skips the chain; every other token overwrites it,
        // with 0 for anything unrecognized.
        int result = Gravity.CENTER;
        if (!"center".equalsIgnoreCase(token)) {
            if ("center_vertical".equalsIgnoreCase(token)) {
                result = Gravity.CENTER_VERTICAL;
            } else if ("center_horizontal".equalsIgnoreCase(token)) {
                result = Gravity.CENTER_HORIZONTAL;
            } else if ("right".equalsIgnoreCase(token)) {
                result = VERSION.SDK_INT < 17 ? Gravity.RIGHT : Gravity.END;
            } else if ("left".equalsIgnoreCase(token)) {
                result = VERSION.SDK_INT < 17 ? Gravity.LEFT : Gravity.START;
            } else if ("top".equalsIgnoreCase(token)) {
                result = Gravity.TOP;
            } else if ("bottom".equalsIgnoreCase(token)) {
                result = Gravity.BOTTOM;
            } else {
                result = 0;
            }
        }
        // "start" and "end" fell through the chain to 0, so they are matched here; below API 17
        // they stay 0.
        if (VERSION.SDK_INT >= 17) {
            if ("start".equalsIgnoreCase(token)) {
                return Gravity.START;
            }
            if ("end".equalsIgnoreCase(token)) {
                return Gravity.END;
            }
        }
        return result;
    }

    private static boolean isInteger(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        // An optional sign then zero or more digits, so a lone "+" or "-" also matches;
        // Integer.valueOf then throws and the callers' catch blocks return their fallback.
        return Pattern.compile("^[-\\+]?[\\d]*$").matcher(value).matches();
    }

    public static boolean isRTL() {
        // Always false below API 17.
        return VERSION.SDK_INT >= 17 && TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static int parseAnim(String name) {
        IResourceManager resourceManager = PluginHelper.getResourceManager();
        // Falls back to 0 when no resource manager is set; parseAttr and parseStyle follow the
        // same pattern.
        return resourceManager != null ? resourceManager.getAnimId(name) : 0;
    }

    public static int parseAttr(String name) {
        IResourceManager resourceManager = PluginHelper.getResourceManager();
        return resourceManager != null ? resourceManager.getAttrId(name) : 0;
    }

    public static Bitmap parseBitmap(String value) {
        // Only BitmapDrawable results yield a bitmap; colors and any other drawable type give
        // null.
        Drawable drawable = parseDrawable(value);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    /**
     * 0 and the three named colors pass through, values with magnitude at least 2^24 keep their
     * own alpha, and smaller values get alpha 255. For example 0xFF0000 (16711680) becomes
     * 0xFFFF0000, while 0x80FF0000 keeps alpha 0x80.
     */
    public static int parseColor(int color) {
        int alpha = 255;
        if (color == 0) {
            return 0;
        }
        if (color == Color.WHITE) {
            return Color.WHITE;
        }
        if (color == Color.BLACK) {
            return Color.BLACK;
        }
        if (color == Color.LTGRAY) {
            return Color.LTGRAY;
        }
        // Values without an alpha channel are treated as fully opaque
        if (Math.abs(color) >= MAX_COLOR_VALUE) {
            alpha = Color.alpha(color);
        }
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * "#" strings go through Color.parseColor. Signed decimal and "0x" hexadecimal strings go
     * through parseColor(int). Anything else yields null. Only successful parses are cached, so
     * failures are reparsed on every call.
     */
    public static Integer parseColor(String value) {
        // Empty input, and "null" or "none" in any case, return null without touching the cache.
        if (!TextUtils.isEmpty(value) && !value.equalsIgnoreCase("null") && !value.equalsIgnoreCase("none")) {
            Integer color = KLayoutCache.getColorCache().get(value);
            if (color != null) {
                return color;
            }
            try {
                if (value.startsWith("#")) {
                    // Color.parseColor throws on a malformed string, and the catch turns that into
                    // a null result.
                    color = Integer.valueOf(Color.parseColor(value));
                } else if (value.startsWith("0x") || isInteger(value)) {
                    // Hex digits after "0x" are parsed as a long and cast to int so eight-digit
                    // values with the top bit set fit: "0x80FF0000" becomes -2130771968 and keeps
                    // alpha 0x80, while "0xFF0000" gets alpha 255. An uppercase "0X" prefix
                    // matches neither test and yields null.
                    color = Integer.valueOf(parseColor(value.startsWith("0x") ? (int) Long.parseLong(value.substring(2), 16) : Integer.valueOf(value).intValue()));
                }
                if (color != null) {
                    KLayoutCache.getColorCache().put(value, color);
                }
            } catch (Exception e) {
            }
            return color;
        }
        return null;
    }

    public static int parseDemins(int id) {
        try {
            IResourceManager resourceManager = PluginHelper.getResourceManager();
            if (resourceManager != null) {
                // Truncates the dimension toward zero; parseDeminsF keeps the fraction. Both give
                // 0 without a resource manager or when the lookup throws.
                return (int) resourceManager.getDimenById(id);
            }
        } catch (Exception e) {
        }
        return 0;
    }

    public static float parseDeminsF(int id) {
        float dimen = 0.0f;
        try {
            IResourceManager resourceManager = PluginHelper.getResourceManager();
            if (resourceManager != null) {
                dimen = resourceManager.getDimenById(id);
            }
        } catch (Exception e) {
        }
        return dimen;
    }

    public static Drawable parseDrawable(int color) {
        // Goes through parseColor(int), so a bare RGB value becomes opaque.
        return new ColorDrawable(parseColor(color));
    }

    /**
     * Resolution order is plugin id prefix, drawable cache, the "null"/"none"/"0" sentinels, a
     * color string, then a drawable name. Empty input gives null, while the sentinels give a
     * transparent ColorDrawable(0).
     */
    public static Drawable parseDrawable(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // Plugin drawable referenced by its resource id
        if (value.startsWith("x-plugin-drawable-date:")) {
            // 23 is the prefix length; the rest must be a decimal id or the catch returns null.
            // Results from this path are not cached.
            String id = value.substring(23);
            try {
                if (!TextUtils.isEmpty(id)) {
                    Drawable drawable = getDrawable(Integer.valueOf(id).intValue());
                    if (drawable != null) {
                        // Lets the drawable flip horizontally in RTL layouts.
                        drawable.setAutoMirrored(true);
                    }
                    return drawable;
                }
            } catch (Exception e) {
            }
            return null;
        }
        Drawable cached = KLayoutCache.getDrawableCache().get(value);

        // Cached ColorDrawables are ignored and rebuilt from the string. A BitmapDrawable whose
        // bitmap was recycled falls through and is resolved again.
        if (cached != null && !(cached instanceof ColorDrawable)) {
            cached.setAutoMirrored(true);
            if (!(cached instanceof BitmapDrawable && ((BitmapDrawable) cached).getBitmap().isRecycled())) {
                return cached;
            }
        }

        if (!(value.equalsIgnoreCase("null") || value.equalsIgnoreCase("none") || value.equalsIgnoreCase("0"))) {
            // Colors are tried before names, so a numeric value such as "255" becomes the opaque
            // color 0xFF0000FF before any name lookup. Color drawables are not put in the drawable
            // cache; only the parsed int is cached.
            Integer color = parseColor(value);
            if (color != null) {
                return new ColorDrawable(color.intValue());
            }

            Drawable drawableByName = getDrawableByName(value);
            if (drawableByName != null) {
                drawableByName.setAutoMirrored(true);
                // Only name lookups are stored here, keyed by the raw value string.
                KLayoutCache.getDrawableCache().put(value, drawableByName);
                return drawableByName;
            }
            return null;
        }

        return new ColorDrawable(0);
    }

    public static int parseGravity(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        // Tokens are not trimmed, so "left | top" gives 0 for both padded tokens.
        String[] split = value.split("\\|");
        int[] gravities = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            gravities[i] = gravity(split[i]);
        }
        if (gravities.length == 1) {
            return gravities[0];
        }
        int result;
        // A string made only of separators, such as "|", splits into zero tokens and lands here
        // with result 0.
        if (gravities.length <= 1) {
            result = 0;
        } else {
            // ORs the flags: on API 17+ "center_vertical|right" gives 0x10 | 0x00800005 =
            // 0x00800015.
            result = gravities[0];
            for (int i = 1; i < gravities.length; i++) {
                result |= gravities[i];
            }
        }
        return result;
    }

    public static int parseInteger(int id) {
        try {
            IResourceManager resourceManager = PluginHelper.getResourceManager();
            if (resourceManager != null) {
                return resourceManager.getIntegerById(id);
            }
        } catch (Exception e) {
        }
        // Without a manager, or if the lookup throws, this 0 cannot be told apart from a real 0.
        return 0;
    }

    /**
     * Converts "dp", "dip" and "sp" with the context's metrics, takes "px" as a whole number and
     * reads anything else as a dimension resource id. Results are cached by the string alone, so a
     * value computed with one context's density is returned for later contexts too. Unparseable
     * input prints a stack trace and returns null.
     */
    public static Integer parseSize(Context context, String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        int px;
        Integer cached;
        try {
            cached = KLayoutCache.getSizeCache().get(value);
            if (cached != null) {
                return cached;
            }
            if (value.endsWith("dp")) {
                px = dip2px(context, Float.valueOf(value.substring(0, value.length() - 2)).floatValue());
            } else if (value.endsWith("dip")) {
                px = dip2px(context, Float.valueOf(value.substring(0, value.length() - 3)).floatValue());
            } else if (value.endsWith("px")) {
                // The number must be an integer: "1.5px" throws and gives null.
                px = Integer.valueOf(value.substring(0, value.length() - 2)).intValue();
            } else if (value.endsWith("sp")) {
                // Same rounding as dip2px but with scaledDensity, so font scale applies: "14sp" at
                // 2.0 gives 28.5, truncated to 28.
                px = (int) ((Float.valueOf(value.substring(0, value.length() - 2)).floatValue() * context.getResources().getDisplayMetrics().scaledDensity) + 0.5f);
            } else {
                // An unresolved id yields 0, and that 0 is cached like any other result.
                px = parseDemins(Integer.valueOf(value).intValue());
            }
            KLayoutCache.getSizeCache().put(value, Integer.valueOf(px));
            return Integer.valueOf(px);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String parseString(int id, Object... args) {
        try {
            IResourceManager resourceManager = PluginHelper.getResourceManager();
            if (resourceManager != null) {
                return resourceManager.getStringById(id, args);
            }
        } catch (Exception e) {
        }
        // Without a manager, or if the lookup throws, the decimal id is returned as text, for
        // example "42".
        return String.valueOf(id);
    }

    public static String parseString(String key, Object... args) {
        // Reads the cache first and never forces a refresh.
        return string(key, false, args);
    }

    public static int parseStyle(String name) {
        IResourceManager resourceManager = PluginHelper.getResourceManager();
        return resourceManager != null ? resourceManager.getStyleId(name) : 0;
    }

    public static Object parseStyleable(String name) {
        IResourceManager resourceManager = PluginHelper.getResourceManager();
        if (resourceManager != null) {
            // The manager's result is returned as is; the fallback is an Integer 0.
            return resourceManager.getStyleableId(name);
        }
        return Integer.valueOf(0);
    }

    public static void setBackgroundWithRipple(final View view, final Drawable drawable, final int... colors) {
        if (view != null && drawable != null) {
            // Runs later on the view's handler rather than during this call, unlike
            // setImageDrawableWithRipple, which sets the drawable at once.
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (VERSION.SDK_INT >= 21) {
                        // Only colors[0] is used; an absent color passes -1, which selects the
                        // default ripple color.
                        view.setBackground(InflaterHelper.getDefaultRippleDrawable(drawable, (colors == null || colors.length <= 0) ? -1 : colors[0]));
                    } else if (VERSION.SDK_INT >= 16) {
                        view.setBackground(drawable);
                    } else {
                        view.setBackgroundDrawable(drawable);
                    }
                }
            });
        }
    }

    public static void setImageDrawableWithRipple(ImageView imageView, Drawable drawable, int... colors) {
        int color = -1;
        if (imageView != null) {
            // Below API 21 the drawable is set without a ripple; a null imageView does nothing.
            if (VERSION.SDK_INT >= 21) {
                if (colors != null && colors.length > 0) {
                    color = colors[0];
                }
                imageView.setImageDrawable(getDefaultRippleDrawable(drawable, color));
                return;
            }
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Numeric keys and "x-plugin-string-data:" keys (prefix length 21) are resolved by id. Other
     * keys are names. For names, the cache stores the unformatted template and formatting happens
     * per call when args are given. If nothing resolves, the key itself is formatted. On any
     * exception the raw key is returned.
     */
    public static String string(String key, boolean refresh, Object... args) {
        if (key == null) {
            return null;
        }
        try {
            String result;
            // Numeric and hex keys are resolved on every call and their formatted result is
            // stored, unlike name keys, whose stored value is the unformatted template.
            if (key.startsWith("0x") || isInteger(key)) {
                result = parseString(key.startsWith("0x") ? (int) Long.parseLong(key.substring(2), 16) : Integer.valueOf(key).intValue(), args);
                KLayoutCache.getStringCache().put(key, result);
            } else if (key.startsWith("x-plugin-string-data:")) {
                // Plugin string referenced by its resource id
                result = parseString(Integer.valueOf(key.substring(21)).intValue(), args);
                // A refresh call skips the store and leaves any previous entry in place.
                if (!refresh) {
                    KLayoutCache.getStringCache().put(key, result);
                }
            } else {
                result = KLayoutCache.getStringCache().get(key);
                // A missing or empty cache entry, or refresh, triggers a lookup; without a
                // resource manager the cached value, possibly null, is kept.
                if (refresh || TextUtils.isEmpty(result)) {
                    IResourceManager resourceManager = PluginHelper.getResourceManager();
                    if (resourceManager != null) {
                        result = resourceManager.getString(key);
                    }
                }
                // An empty string from the manager is neither cached nor formatted and is returned
                // as is, since only null falls through below.
                if (!TextUtils.isEmpty(result)) {
                    KLayoutCache.getStringCache().put(key, result);
                    if (args != null && args.length > 0) {
                        result = String.format(result, args);
                    }
                }
            }
            if (result != null) {
                return result;
            }
            // Reached when no string resolved; if formatting throws, for example on a trailing
            // '%', the catch returns the unformatted key.
            key = String.format(key, args);
        } catch (Exception e) {
        }
        return key;
    }
}
