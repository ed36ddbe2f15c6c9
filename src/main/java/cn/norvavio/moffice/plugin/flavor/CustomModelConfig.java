/*
 * Maps the flavor predicates of CustomAppConfig to per-feature switches, so each result follows
 * getFlavor and any JSON override loaded by CustomAppConfig.init. Most methods return a single
 * predicate or its negation. Others chain early false returns, so any listed flavor or the
 * single-view mode disables the feature. With the default xiaomi_inter flavor the Xiaomi-based
 * switches are on and the Oppo, Vivo and Huawei ones are off.
 */
package cn.norvavio.moffice.plugin.flavor;

import android.graphics.Color;

/**
 * 维护一些配置信息
 */
public class CustomModelConfig {

    public static boolean isSupportEtTitlebarShowInfo() {
        return CustomAppConfig.isXiaomi() || CustomAppConfig.isVivo();
    }

    public static boolean isSupportFLInPageToast() {
        return CustomAppConfig.isVivo();
    }

    /**
     * 是否支持导出PDF功能
     */
    public static boolean isSupportExportPdf() {
        return CustomAppConfig.isXiaomi();
    }

    public static boolean isSupportPPTPenFunc() {
        return CustomAppConfig.isVivo();
    }

    /**
     * 字体缩放
     */
    public static boolean isSupportFontZoom() {
        return CustomAppConfig.isVivo();
    }

    public static boolean isSupportSearchForCopy() {
        return CustomAppConfig.isVivo();
    }

    public static boolean isPDFPlayNotCompareSize() {
        return CustomAppConfig.isVivo();
    }

    public static boolean isSupportProcessController() {
        return CustomAppConfig.isVivo() && !CustomAppConfig.isXiaomi();
    }

    public static boolean isNeedCustomEditFile() {
        return CustomAppConfig.isXiaoPeng();
    }

    public static boolean isSupportThumbnailFunc() {
        return true;
    }

    public static boolean isSupportWriterEmbedBalloon() {
        return CustomAppConfig.isXiaomi();
    }

    public static boolean isSupportOrientationWithSensor() {
        return CustomAppConfig.isXiaomi();
    }

    public static boolean isNeedPaddingForArrange() {
        return CustomAppConfig.isOppo();
    }

    public static boolean isNeedSaveOriginalUri() {
        return CustomAppConfig.isOppo();
    }

    public static boolean isNeedShowNavigationBar() {
        if (CustomAppConfig.isOppo()) {
            return true;
        }
        return false;
    }

    public static boolean isNotPaddingForSearch() {
        return CustomAppConfig.isOppo();
    }

    public static boolean isLimitMaxZoom() {
        return CustomAppConfig.isOppo();
    }

    public static boolean isSupportCopyFunc() {
        return !CustomAppConfig.isXiaoPeng();
    }

    public static boolean isSupportEditFunc() {
        return false;
    }

    public static boolean isHandleSearchForInfoFlow() {
        return CustomAppConfig.isOppo();
    }

    public static boolean isUseContentDrawRectHeight() {
        return CustomAppConfig.isOppo();
    }

    /**
     * Inverse of the Oppo check: true for every flavor except oppo-prefixed ones.
     */
    public static boolean isNeedWindowInfull() {
        return !CustomAppConfig.isOppo();
    }

    /**
     * wps 全屏模式
     */
    public static boolean enableInFullScreen() {
        // True for oppo flavors, or whenever isSingleWPSView holds. isSingleWPSView also depends
        // on the runtime switch set through setEnableSingleWPSView.
        if (CustomAppConfig.isOppo()) {
            return true;
        } else if (CustomAppConfig.isSingleWPSView()) {
            return true;
        }
        return false;
    }

    public static boolean isNeedResetScroll() {
        if (CustomAppConfig.isOppo()) {
            return true;
        } else if (CustomAppConfig.isSingleWPSView()) {
            return true;
        }
        return false;
    }

    /**
     * Checks run in order: automated-test builds, single-view mode and the browser_oppo_inter
     * flavor all return false, and every other build shows the tip.
     */
    public static boolean needUserSecretTip() {
        if (CustomAppConfig.isAutoTest()) {
            return false;
        }
        if (CustomAppConfig.isSingleWPSView()) {
            return false;
        }
        if (CustomAppConfig.isBrowserOppoInter()) {
            return false;
        }
        return true;
    }

    /**
     * 点击渲染颜色
     */
    public static int rippleColor() {
        if (CustomAppConfig.isOppo()) {
            // ARGB colour int: black with alpha 0x0D (13 of 255), a faint overlay, in place of the
            // opaque light grey used for other flavors.
            return 0x0D000000;
        }
        return Color.LTGRAY;
    }

    /**
     * 流信息是否支持
     */
    public static boolean enableFlowInfo() {
        // Consults isBuildSupportWPSMark first, so tencent flavors and dingding_market in
        // single-view mode are excluded before the Oppo checks run.
        if (!isBuildSupportWPSMark()) {
            return false;
        }
        if (CustomAppConfig.isOppo()) {
            return false;
        }
        if (CustomAppConfig.isBrowserOppoInter()) {
            return false;
        }
        return true;
    }

    public static boolean isBuildBottomSingleEdit() {
        return CustomAppConfig.isQuark() || CustomAppConfig.isSingleEdit();
    }

    public static boolean isBuildSupportShowBottomBar() {
        if (CustomAppConfig.isSmartisan()) {
            return false;
        }
        if (CustomAppConfig.isSingleWPSView()) {
            return false;
        }
        if (CustomAppConfig.isBrowserOppoInter()) {
            return false;
        }
        return true;
    }

    public static boolean isBuildSupportShowTitleBar() {
        if (CustomAppConfig.isSingleWPSView()) {
            return false;
        }
        return true;
    }

    public static boolean isBuildSupportTitlebarMove() {
        if (CustomAppConfig.isSingleWPSView()) {
            return false;
        }
        if (CustomAppConfig.isOppo()) {
            return false;
        }
        if (CustomAppConfig.isSmartisan()) {
            return false;
        }
        // Same prefix test as CustomAppConfig.isTencent, done inline on getFlavor.
        if (CustomAppConfig.getFlavor().startsWith("tencent")) {
            return false;
        }
        return true;
    }

    public static boolean isBuildSupportWPSMark() {
        // Both conditions are required. A dingding_market flavor alone, or single-view mode alone,
        // keeps the mark.
        if (CustomAppConfig.isSingleWPSView() && CustomAppConfig.isDingDingMarket()) {
            return false;
        }
        if (CustomAppConfig.getFlavor().startsWith("tencent")) {
            return false;
        }
        return true;
    }

    /**
     * Editing is switched off only for dingding_gov flavors. Those flavors also lose sharing here
     * and, through the default in isBuildSupportStat, statistics.
     */
    public static boolean isBuildSupportEdit() {
        return !CustomAppConfig.isDingDingGov();
    }

    public static boolean isBuildSupportSheetCart() {
        return CustomAppConfig.isXiaomi();
    }

    public static boolean isBuildSupportShare() {
        if (CustomAppConfig.isDingDingGov()) {
            return false;
        }
        if (CustomAppConfig.isXiaoPeng()) {
            return false;
        }
        return true;
    }

    public static boolean isBuildSupportMiraCast() {
        // Casting is on for xiaomi flavors and for meizu ones, including the
        // BuildConfig.isBuildMeizu fallback.
        return CustomAppConfig.isXiaomi() || CustomAppConfig.isMeizu();
    }

    public static boolean isSupportFastScrollBar() {
        if (CustomAppConfig.isSmartisan()) {
            return false;
        }
        if (CustomAppConfig.isHuawei()) {
            return false;
        }
        return true;
    }

    public static boolean isNeedDrawShadow() {
        if (CustomAppConfig.isHuawei()) {
            return false;
        }
        if (CustomAppConfig.isOppo()) {
            return false;
        }
        if (CustomAppConfig.isBrowserOppoInter()) {
            return false;
        }
        return true;
    }

    public static boolean isNeedResizeWriterCorePage() {
        if (CustomAppConfig.isSingleWPSView()) {
            return false;
        }
        if (CustomAppConfig.isTencent()) {
            return false;
        }
        return true;
    }

    public static boolean isLeftDirectory() {
        return CustomAppConfig.isSmartisan();
    }

    public static boolean isShouldCheckJumpToWPS() {
        // With the default xiaomi_inter flavor this returns false at the first check. Huawei
        // flavors also return false.
        if (CustomAppConfig.isXiaomiInter()) {
            return false;
        }
        if (CustomAppConfig.isHuawei()) {
            return false;
        }
        return true;
    }

    /**
     * 是否需要展示文件加载进度条
     */
    public static boolean isNeedShowDocumentLoadProgressBar() {
        return !CustomAppConfig.isHuawei();
    }

    public static boolean changeScrollbarStyle() {
        return CustomAppConfig.isHuawei();
    }

    public static String getSupportStatKey() {
        // Chooses the domestic or international key by isInternation, so transsion and _inter
        // flavors get the international one.
        if (!CustomAppConfig.isInternation()) {
            return "YOUR_STAT_APP_KEY_DOMESTIC";
        } else {
            return "YOUR_STAT_APP_KEY_INTER";
        }
    }

    /**
     * True for every flavor except those with oppo or vivo prefixes.
     */
    public static boolean isNeedClearWindowAllFlags() {
        return !CustomAppConfig.isOppo() && !CustomAppConfig.isVivo();
    }
}
