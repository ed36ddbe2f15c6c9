/*
 * Builds a full-screen privacy settings page in code. A vertical root layout holds a header row
 * with a back icon, a large title and a fixed-height gap, then a privacy-policy row and a revoke
 * row. Each row is a SettingItem with a title, an optional description and an arrow icon.
 * applyTheme recolours every part for light or dark mode; it runs once at the end of construction
 * and again when a configuration change flips the night-mode bits. Clicks reach the caller through
 * the public listener field, which the separate click listener classes read at click time.
 */
package com.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norvavio.moffice.R;
import cn.norvavio.moffice.common.klayout.util.InflaterHelper;
import cn.norvavio.moffice.common.view.ExposeConfigChangeFrameLayout;
import cn.norvavio.moffice.common.view.ExposeConfigChangeLinearLayout;
import cn.norvavio.moffice.util.DisplayUtil;

public final class PrivacySettingView {
    private final Activity activity;
    /**
     * Size fields hold what DisplayUtil.dip2px returns for the literal sizes in the constructor;
     * verticalMargin, textStartMargin and arrowStartMargin are also read by SettingItem.
     */
    final int verticalMargin;
    private final int iconStartMargin;
    final int textStartMargin;
    private final int largeSpacing;
    final int arrowStartMargin;
    private final int smallMargin;
    private final int iconSize;
    private final int bottomSpacing;
    private final int topSpacing;
    private final int spacerHeight;
    public final ExposeConfigChangeLinearLayout rootLayout;
    private final LinearLayout headerRow;
    public final ImageView backIcon;
    private final TextView titleText;
    public final SettingItem policyItem;
    public final SettingItem revokeItem;
    /**
     * Null until a caller sets it; the click listener classes check it on every click, so clicks
     * made before it is set are dropped.
     */
    public Listener listener;
    /**
     * Records the theme last applied by applyTheme; the configuration listener compares against it
     * to skip redundant recolouring.
     */
    boolean darkMode;

    public interface Listener {
        void onBackClick();

        void onPolicyClick();

        void onRevokeClick();
    }

    public PrivacySettingView(Activity activity) {
        this.activity = activity;
        DisplayUtil.updateUiMode(activity);
        verticalMargin = DisplayUtil.dip2px(activity, 18.0f);
        iconStartMargin = DisplayUtil.dip2px(activity, 20.0f);
        textStartMargin = DisplayUtil.dip2px(activity, 28.0f);
        largeSpacing = DisplayUtil.dip2px(activity, 32.0f);
        arrowStartMargin = DisplayUtil.dip2px(activity, 52.0f);
        smallMargin = DisplayUtil.dip2px(activity, 8.0f);
        iconSize = DisplayUtil.dip2px(activity, 40.0f);
        bottomSpacing = DisplayUtil.dip2px(activity, 10.0f);
        topSpacing = DisplayUtil.dip2px(activity, 4.0f);
        spacerHeight = DisplayUtil.dip2px(activity, 12.0f);
        rootLayout = new ExposeConfigChangeLinearLayout(activity);
        headerRow = new LinearLayout(activity);
        backIcon = new ImageView(activity);
        titleText = new TextView(activity);
        // SettingItem is an inner class whose constructor reads verticalMargin, textStartMargin
        // and arrowStartMargin, so these rows must be built after those fields are assigned, or
        // their margins would be 0. A descRes of 0 marks a row without a description, as for the
        // policy row.
        policyItem = new SettingItem(activity, R.string.public_display_privacy_policy, 0);
        revokeItem = new SettingItem(activity, R.string.public_revoke_privacy_title, R.string.public_revoke_privacy_desc);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setFitsSystemWindows(false);
        rootLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                // Pads only the top, by the stable top inset, so content starts below the system
                // bar area; for example a 60px stable top inset gives 60px of top padding and no
                // side or bottom padding.
                view.setPadding(0, windowInsets.getStableInsetTop(), 0, 0);
                // Returns the insets with their stable part consumed.
                return windowInsets.consumeStableInsets();
            }
        });
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.addView(headerRow, rowParams);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.setMarginStart(iconStartMargin);
        iconParams.topMargin = smallMargin;
        iconParams.bottomMargin = smallMargin;
        headerRow.addView(backIcon, iconParams);
        // ARGB black at about 80% opacity (0xCC is 204 of 255); applyTheme replaces this colour at
        // the end of the constructor.
        int titleColor = Color.parseColor("#CC000000");
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.setMarginStart(textStartMargin);
        titleParams.setMarginEnd(textStartMargin);
        titleParams.topMargin = topSpacing;
        titleParams.bottomMargin = bottomSpacing;
        titleText.setText(InflaterHelper.parseString(R.string.documentmanager_phone_setting));
        // setTextSize(float) takes scaled-pixel units, so this title grows with the user's font
        // size setting.
        titleText.setTextSize(32.0f);
        titleText.setTextColor(titleColor);
        rootLayout.addView(titleText, titleParams);
        // An invisible view still takes space, so this zero-width view keeps its 12dp of height as
        // a gap.
        View spacerView = new View(activity);
        spacerView.setVisibility(View.INVISIBLE);
        rootLayout.addView(spacerView, new LinearLayout.LayoutParams(0, spacerHeight));
        // Rows are added after the gap in display order: policy first, then revoke.
        rootLayout.addView(policyItem.rowLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootLayout.addView(revokeItem.rowLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootLayout.setOnConfigurationChangedListener(new ExposeConfigChangeFrameLayout.OnConfigurationChangedListener() {
            @Override
            public final void onConfigurationChanged(Configuration configuration) {
                // Masks out the night bits of uiMode: UI_MODE_NIGHT_YES gives true, while
                // UI_MODE_NIGHT_NO or UI_MODE_NIGHT_UNDEFINED gives false.
                boolean isNightMode = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
                // Returns early when the night state matches the theme already shown, so other
                // configuration changes leave the views untouched.
                if (darkMode == isNightMode) {
                    return;
                }
                applyTheme(isNightMode);
            }
        });
        // Sets the initial theme, and with it darkMode, from DisplayUtil.isInNightUiMode after
        // DisplayUtil.updateUiMode ran at the start.
        applyTheme(DisplayUtil.isInNightUiMode());
    }

    /**
     * Picks one set of colours and drawables for dark or light, then sets them on the back icon,
     * the title, both rows and the root background. Both rows always get the same values. darkMode
     * is stored first, so the configuration listener compares against the theme being applied.
     * Calling it again with the same flag reapplies identical values.
     */
    public final void applyTheme(boolean isDark) {
        int backIconRes;
        int arrowRes;
        int rowBgRes;
        int titleColor;
        int itemTitleColor;
        int itemDescColor;
        int bgColor;
        darkMode = isDark;
        if (isDark) {
            bgColor = Color.BLACK;
            backIconRes = R.drawable.phone_public_mi_titlebar_back_dark_svg;
            titleColor = Color.parseColor("#CCFFFFFF");
            itemTitleColor = Color.parseColor("#FFFFFF");
            itemDescColor = Color.parseColor("#99FFFFFF");
            arrowRes = R.drawable.icon_entry_arrow_right_dark;
            rowBgRes = R.drawable.ripple_background_dark;
        } else {
            bgColor = Color.WHITE;
            backIconRes = R.drawable.phone_public_mi_titlebar_back_svg;
            titleColor = Color.parseColor("#CC000000");
            itemTitleColor = Color.parseColor("#000000");
            itemDescColor = Color.parseColor("#99000000");
            arrowRes = R.drawable.icon_entry_arrow_right_light;
            rowBgRes = R.drawable.ripple_background_light;
        }
        backIcon.setImageResource(backIconRes);
        titleText.setTextColor(titleColor);
        policyItem.titleView.setTextColor(itemTitleColor);
        policyItem.descView.setTextColor(itemDescColor);
        policyItem.arrowIcon.setImageResource(arrowRes);
        policyItem.rowLayout.setBackgroundResource(rowBgRes);
        revokeItem.titleView.setTextColor(itemTitleColor);
        revokeItem.descView.setTextColor(itemDescColor);
        revokeItem.arrowIcon.setImageResource(arrowRes);
        revokeItem.rowLayout.setBackgroundResource(rowBgRes);
        rootLayout.setBackgroundColor(bgColor);
    }

    /**
     * One clickable, focusable horizontal row: a weighted vertical text block at the start and an
     * arrow icon at the end. Text colours, the arrow image and the row background are left unset
     * here; applyTheme supplies them.
     */
    public final class SettingItem {
        final TextView titleView;
        final TextView descView;
        public final LinearLayout rowLayout;
        private final LinearLayout textContainer;
        final ImageView arrowIcon;

        public SettingItem(Context context, int titleRes, int descRes) {
            rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setClickable(true);
            rowLayout.setFocusable(true);
            textContainer = new LinearLayout(context);
            textContainer.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 gives the text block all the width left over after the arrow
            // and its margins, so long text wraps instead of pushing the arrow off the row.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            textParams.setMarginStart(textStartMargin);
            textParams.topMargin = verticalMargin;
            textParams.bottomMargin = verticalMargin;
            rowLayout.addView(textContainer, textParams);
            titleView = new TextView(context);
            titleView.setText(InflaterHelper.parseString(titleRes));
            titleView.setTextSize(18.0f);
            textContainer.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            titleView.setMaxLines(1);
            descView = new TextView(context);
            if (descRes == 0) {
                // A row without a description takes no space for it.
                descView.setVisibility(View.GONE);
            } else {
                descView.setText(InflaterHelper.parseString(descRes));
            }
            descView.setTextSize(14.0f);
            descView.setMaxLines(3);
            // Added even when hidden; GONE keeps it out of the measured height.
            textContainer.addView(descView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            arrowIcon = new ImageView(context);
            LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            arrowParams.setMarginEnd(textStartMargin);
            // The start margin of arrowStartMargin sets the minimum gap between the text block and
            // the arrow.
            arrowParams.setMarginStart(arrowStartMargin);
            // Keeps the icon centered against text of one to four lines.
            arrowParams.gravity = Gravity.CENTER_VERTICAL;
            rowLayout.addView(arrowIcon, arrowParams);
        }
    }
}
