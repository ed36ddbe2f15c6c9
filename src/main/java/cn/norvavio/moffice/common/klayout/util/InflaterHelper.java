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
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.norvavio.moffice.open.sdk.interf.IResourceManager;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Turns layout attribute strings into colors, sizes, drawables, gravities and text. Lookups go
 * through the plugin resource manager and are memoised in the KLayoutCache pools.
 */
public class InflaterHelper {
    /**
     * 16777216 is 0x1000000. Any int below it in magnitude has no alpha byte. For example,
     * 0x00FF00 (65280) becomes 0xFF00FF00.
     */
    private static final int MAX_COLOR_VALUE = 16777216;
    /**
     * Shared by every getDensity call, and each call overwrites it.
     */
    private static DisplayMetrics metrics = new DisplayMetrics();

    public static void clean() {
        KLayoutCache.clear();
    }

    /**
     * Decodes a Base64 image and caches it under url. Returns null on an empty string, an
     * undecodable image or any exception; in those cases nothing is cached.
     */
    public static Drawable convertStringToIcon(String url, String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                return null;
            }
            byte[] decode = Base64.decode(str, 0);
            Bitmap decodeByteArray = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            if (decodeByteArray == null) {
                return null;
            }
            if (PluginHelper.getResourceManager() != null && PluginHelper.getResourceManager().getContext() != null) {
                // Divides the bitmap density by the display density. For example, 320 at density
                // 2.0 gives 160.
                decodeByteArray.setDensity((int) (((float) decodeByteArray.getDensity()) / getDensity(PluginHelper.getResourceManager().getContext())));
            }
            Drawable bitmapDrawable = new BitmapDrawable(decodeByteArray);
            KLayoutCache.getDrawableCache().put(url, bitmapDrawable);
            return bitmapDrawable;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The +0.5f rounds positive values to the nearest pixel: 3dp at 1.5 gives 4.5 + 0.5, which is
     * 5. Negative values are truncated toward zero, so -3dp gives -4.
     */
    public static int dip2px(Context context, float f) {
        return (int) ((f * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * A color of -1 means "use the default". An explicit Color.WHITE (-1) therefore also gets the
     * default ripple color. -3355444 is Color.LTGRAY, used when there is no resource manager.
     */
    @TargetApi(21)
    static Drawable getDefaultRippleDrawable(Drawable drawable, int i) {
        int defaultRipperColor = PluginHelper.getResourceManager() != null ? PluginHelper.getResourceManager().getDefaultRipperColor() : -3355444;
        if (i == -1) {
            i = defaultRipperColor;
        }
        return new RippleDrawable(ColorStateList.valueOf(i), drawable, null);
    }

    /**
     * Reads the default display's metrics, not the context's resources. "window" is
     * Context.WINDOW_SERVICE.
     */
    public static float getDensity(Context context) {
        ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    private static Drawable getDrawable(int i) {
        IResourceManager resourceManager = PluginHelper.getResourceManager();
        return resourceManager != null ? resourceManager.getDrawableById(i) : null;
    }

    private static Drawable getDrawableByName(String str) {
        IResourceManager resourceManager = PluginHelper.getResourceManager();
        return resourceManager != null ? resourceManager.getDrawable(str) : null;
    }

    /**
     * Maps one token to a Gravity constant. On API 17+, left and right become START (8388611) and
     * END (8388613), so they mirror under RTL. Unknown tokens, and start/end below API 17, give 0.
     * Tokens are not trimmed.
     */
    private static int gravity(String str) {
        int i = 17;
        if (!"center".equalsIgnoreCase(str)) {
            if ("center_vertical".equalsIgnoreCase(str)) {
                i = 16;
            } else if ("center_horizontal".equalsIgnoreCase(str)) {
                i = 1;
            } else if ("right".equalsIgnoreCase(str)) {
                i = VERSION.SDK_INT < 17 ? 5 : 8388613;
            } else if ("left".equalsIgnoreCase(str)) {
                i = VERSION.SDK_INT < 17 ? 3 : 8388611;
            } else if ("top".equalsIgnoreCase(str)) {
                i = 48;
            } else if ("bottom".equalsIgnoreCase(str)) {
                i = 80;
            } else {
                i = 0;
            }
        }
        if (VERSION.SDK_INT >= 17) {
            if ("start".equalsIgnoreCase(str)) {
                return 8388611;
            }
            if ("end".equalsIgnoreCase(str)) {
                return 8388613;
            }
        }
        return i;
    }

    /**
     * A lone "+" or "-" also matches. The following Integer.valueOf then throws, and callers
     * return their fallback.
     */
    private static boolean isInteger(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        return Pattern.compile("^[-\\+]?[\\d]*$").matcher(str).matches();
    }

    public static boolean isRTL() {
        // 1 is View.LAYOUT_DIRECTION_RTL. Always false below API 17.
        return VERSION.SDK_INT >= 17 && TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == 1;
    }

    public static int parseAnim(String str) {
        IResourceManager resourceManager = PluginHelper.getResourceManager();
        return resourceManager != null ? resourceManager.getAnimId(str) : 0;
    }

    public static int parseAttr(String str) {
        IResourceManager resourceManager = PluginHelper.getResourceManager();
        return resourceManager != null ? resourceManager.getAttrId(str) : 0;
    }

    public static Bitmap parseBitmap(String str) {
        Drawable parseDrawable = parseDrawable(str);
        if (parseDrawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) parseDrawable).getBitmap();
        }
        return null;
    }

    public static int parseColor(int i) {
        int alpha = 255;
        // 0 must stay transparent. The general path below would turn it into opaque black,
        // 0xFF000000.
        if (i == 0) {
            return 0;
        }
        if (i == -1) {
            return -1;
        }
        if (i == -16777216) {
            return -16777216;
        }
        if (i == -3355444) {
            return -3355444;
        }
        // Values without an alpha channel are treated as fully opaque
        if (Math.abs(i) >= MAX_COLOR_VALUE) {
            alpha = Color.alpha(i);
        }
        return Color.argb(alpha, Color.red(i), Color.green(i), Color.blue(i));
    }

    /**
     * "#" strings go through Color.parseColor. Signed decimal and "0x" hexadecimal strings go
     * through parseColor(int). Anything else yields null. Only successful parses are cached, so
     * failures are reparsed on every call.
     */
    public static Integer parseColor(String str) {
        if (!TextUtils.isEmpty(str) && !str.equalsIgnoreCase("null") && !str.equalsIgnoreCase("none")) {
            Integer num = (Integer) KLayoutCache.getColorCache().get(str);
            if (num != null) {
                return num;
            }
            try {
                if (str.startsWith("#")) {
                    num = Integer.valueOf(Color.parseColor(str));
                } else if (str.startsWith("0x") || isInteger(str)) {
                    num = Integer.valueOf(parseColor(str.startsWith("0x") ? (int) Long.parseLong(str.substring(2), 16) : Integer.valueOf(str).intValue()));
                }
                if (num != null) {
                    KLayoutCache.getColorCache().put(str, num);
                }
            } catch (Exception e) {
            }
            return num;
        }
        return null;
    }

    public static int parseDemins(int i) {
        try {
            IResourceManager resourceManager = PluginHelper.getResourceManager();
            if (resourceManager != null) {
                // The float dimension is truncated, so 10.7 becomes 10. Returns 0 when there is no
                // manager or the lookup throws.
                return (int) resourceManager.getDimenById(i);
            }
        } catch (Exception e) {
        }
        return 0;
    }

    public static float parseDeminsF(int i) {
        float f = 0.0f;
        try {
            IResourceManager resourceManager = PluginHelper.getResourceManager();
            if (resourceManager != null) {
                f = resourceManager.getDimenById(i);
            }
        } catch (Exception e) {
        }
        return f;
    }

    public static Drawable parseDrawable(int i) {
        return new ColorDrawable(parseColor(i));
    }

    /**
     * Resolution order: plugin resource id, cached drawable, literal "null"/"none"/"0"
     * (transparent), color string, and finally a drawable by name.
     */
    public static Drawable parseDrawable(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        // Plugin drawable referenced by its resource id
        if (str.startsWith("x-plugin-drawable-date:")) {
            // 23 is the length of "x-plugin-drawable-date:". Drawables fetched by id are not
            // cached here.
            String substring = str.substring(23);
            try {
                if (!TextUtils.isEmpty(substring)) {
                    Drawable drawable2 = getDrawable(Integer.valueOf(substring).intValue());
                    if (drawable2 != null) {
                        drawable2.setAutoMirrored(true);
                    }
                    return drawable2;
                }
            } catch (Exception e) {
            }
            return null;
        }
        Drawable drawable3 = (Drawable) KLayoutCache.getDrawableCache().get(str);

        // Cached ColorDrawables are ignored and rebuilt from the color cache. A BitmapDrawable
        // whose bitmap is recycled falls through, so the name lookup can replace the entry.
        if (drawable3 != null && !(drawable3 instanceof ColorDrawable)) {
            drawable3.setAutoMirrored(true);
            if (!(drawable3 instanceof BitmapDrawable && ((BitmapDrawable) drawable3).getBitmap().isRecycled())) {
                return drawable3;
            }
        }

        if (!(str.equalsIgnoreCase("null") || str.equalsIgnoreCase("none") || str.equalsIgnoreCase("0"))) {
            Integer parseColor = parseColor(str);
            if (parseColor != null) {
                // A new ColorDrawable is made on each call; only the int is cached.
                return new ColorDrawable(parseColor.intValue());
            }

            Drawable drawableByName = getDrawableByName(str);
            if (drawableByName != null) {
                drawableByName.setAutoMirrored(true);
                KLayoutCache.getDrawableCache().put(str, drawableByName);
                return drawableByName;
            }
            return null;
        }

        return new ColorDrawable(0);
    }

    /**
     * Tokens split on "|" are ORed. For example, "center_vertical|right" on API 17+ gives 16 |
     * 8388613 = 8388629.
     */
    public static int parseGravity(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        String[] split = str.split("\\|");
        int[] gravities = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            gravities[i] = gravity(split[i]);
        }
        if (gravities.length == 1) {
            return gravities[0];
        }
        int result;
        if (gravities.length <= 1) {
            result = 0;
        } else {
            result = gravities[0];
            for (int i3 = 1; i3 < gravities.length; i3++) {
                result |= gravities[i3];
            }
        }
        return result;
    }

    public static int parseInteger(int i) {
        try {
            IResourceManager resourceManager = PluginHelper.getResourceManager();
            if (resourceManager != null) {
                return resourceManager.getIntegerById(i);
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Units dp, dip, px and sp are accepted; a bare number is taken as a dimen resource id. "px"
     * must be an integer, so "1.5px" returns null. The cache key is the raw string, so the first
     * context's density fixes the value until the cache is cleared.
     */
    public static Integer parseSize(Context context, String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        int px;
        Integer num;
        try {
            num = (Integer) KLayoutCache.getSizeCache().get(str);
            if (num != null) {
                return num;
            }
            if (str.endsWith("dp")) {
                px = dip2px(context, Float.valueOf(str.substring(0, str.length() - 2)).floatValue());
            } else if (str.endsWith("dip")) {
                px = dip2px(context, Float.valueOf(str.substring(0, str.length() - 3)).floatValue());
            } else if (str.endsWith("px")) {
                px = Integer.valueOf(str.substring(0, str.length() - 2)).intValue();
            } else if (str.endsWith("sp")) {
                px = (int) ((Float.valueOf(str.substring(0, str.length() - 2)).floatValue() * context.getResources().getDisplayMetrics().scaledDensity) + 0.5f);
            } else {
                px = parseDemins(Integer.valueOf(str).intValue());
            }
            KLayoutCache.getSizeCache().put(str, Integer.valueOf(px));
            return Integer.valueOf(px);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Falls back to the id as decimal text.
     */
    public static String parseString(int i, Object... args) {
        try {
            IResourceManager resourceManager = PluginHelper.getResourceManager();
            if (resourceManager != null) {
                return resourceManager.getStringById(i, args);
            }
        } catch (Exception e) {
        }
        return String.valueOf(i);
    }

    public static String parseString(String str, Object... args) {
        return string(str, false, args);
    }

    public static int parseStyle(String str) {
        IResourceManager resourceManager = PluginHelper.getResourceManager();
        return resourceManager != null ? resourceManager.getStyleId(str) : 0;
    }

    public static Object parseStyleable(String str) {
        IResourceManager resourceManager = PluginHelper.getResourceManager();
        if (resourceManager != null) {
            return resourceManager.getStyleableId(str);
        }
        return Integer.valueOf(0);
    }

    /**
     * Posted to the view's queue, so the background is set on a later pass of its thread, not
     * during this call. A missing color or -1 uses the default ripple color.
     */
    public static void setBackgroundWithRipple(final View view, final Drawable drawable, final int... colors) {
        if (view != null && drawable != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (VERSION.SDK_INT >= 21) {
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
        int i = -1;
        if (imageView != null) {
            if (VERSION.SDK_INT >= 21) {
                if (colors != null && colors.length > 0) {
                    i = colors[0];
                }
                imageView.setImageDrawable(getDefaultRippleDrawable(drawable, i));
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
    public static String string(String str, boolean refresh, Object... args) {
        if (str == null) {
            return null;
        }
        try {
            String result;
            if (str.startsWith("0x") || isInteger(str)) {
                result = parseString(str.startsWith("0x") ? (int) Long.parseLong(str.substring(2), 16) : Integer.valueOf(str).intValue(), args);
                // refresh is ignored for numeric ids, and the formatted text is what gets cached.
                KLayoutCache.getStringCache().put(str, result);
            } else if (str.startsWith("x-plugin-string-data:")) {
                // Plugin string referenced by its resource id
                result = parseString(Integer.valueOf(str.substring(21)).intValue(), args);
                if (!refresh) {
                    KLayoutCache.getStringCache().put(str, result);
                }
            } else {
                result = (String) KLayoutCache.getStringCache().get(str);
                if (refresh || TextUtils.isEmpty(result)) {
                    IResourceManager resourceManager = PluginHelper.getResourceManager();
                    if (resourceManager != null) {
                        result = resourceManager.getString(str);
                    }
                }
                if (!TextUtils.isEmpty(result)) {
                    KLayoutCache.getStringCache().put(str, result);
                    if (args != null && args.length > 0) {
                        result = String.format(result, args);
                    }
                }
            }
            if (result != null) {
                return result;
            }
            str = String.format(str, args);
        } catch (Exception e) {
        }
        return str;
    }
}
