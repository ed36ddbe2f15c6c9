package cn.norvavio.moffice.accessibility;

/**
 * Whether the ROM's accessibility support applies to the document screens.
 */
public class RomAccessibilityHelper {
    private static boolean sSupportAccessibility;

    /**
     * Resets the support to off until setIsSupportAccessibility says otherwise.
     */
    public static void init() {
        sSupportAccessibility = false;
    }

    public static void setIsSupportAccessibility(boolean support) {
        sSupportAccessibility = support;
    }
}
