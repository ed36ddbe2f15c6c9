/*
 * Builds in code a card for confirming withdrawal of the privacy agreement: a title, body text and
 * a row of equal-width revoke and cancel buttons. The revoke button stays disabled while a
 * once-per-second countdown, run on the UI thread through runnables posted on the button, shows
 * the seconds left in its label. Colours and backgrounds switch between light and dark sets
 * whenever the card reports a change of night mode. The hosting fragment sets the listener,
 * restores state and takes the root view while creating its view, calls onResume to start the
 * countdown and saveState to keep the seconds left; the click listener classes read the
 * package-private buttons and listener.
 */
package com.plugin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.norvavio.moffice.R;
import cn.norvavio.moffice.common.klayout.util.InflaterHelper;
import cn.norvavio.moffice.common.view.ExposeConfigChangeFrameLayout;
import cn.norvavio.moffice.common.view.ExposeConfigChangeLinearLayout;
import cn.norvavio.moffice.util.DisplayUtil;

/**
 * 隐私政策撤销弹窗
 */
public final class RevokePrivacyView {
    private final Context context;

    /**
     * Pixel sizes converted once from dp: 28 card padding, 16 outer and between-row margins, 12
     * button gap, 12.5 vertical and 8 horizontal button padding.
     */
    private final int paddingPx;
    private final int marginPx;
    private final int gapPx;
    private final int buttonPaddingV;
    private final int buttonPaddingH;

    /** 根布局 */
    private final FrameLayout rootLayout;
    /** 卡片布局 */
    private final ExposeConfigChangeLinearLayout cardLayout;
    /** 标题 */
    private final TextView titleView;
    /** 内容 */
    private final TextView contentView;
    /** 确认按钮 */
    final TextView confirmButton;
    /** 取消按钮 */
    final TextView cancelButton;


    /** 监听器 */
    RevokeListener listener;
    /** 夜间模式 */
    private boolean nightMode;

    /** 倒计时秒数 */
    private int countdown = 10;
    /** 定时器是否运行中 */
    private boolean timerRunning = false;
    /** 定时器任务 */
    private final Runnable countdownTask = new Runnable() {
        // Each run shows the current count, decrements it and reposts itself a second later; at
        // zero it enables the button and restores the plain label. Example: from 10, runs one to
        // ten show 10s down to 1s, and the eleventh run, about ten seconds after the first,
        // enables the button.
        @Override
        public final void run() {
            // Marks the countdown as active for onResume's check until the count reaches zero.
            timerRunning = true;
            if (countdown <= 0) {
                timerRunning = false;
                confirmButton.setEnabled(true);
                // Drops any copy of this task still queued on the button, so nothing ticks after
                // the countdown ends.
                confirmButton.removeCallbacks(countdownTask);
                confirmButton.setText(InflaterHelper.parseString(R.string.public_revoke, ""));
            } else {
                // The label is built before the decrement, so it shows the seconds left at the
                // start of this tick.
                final CharSequence text = InflaterHelper.parseString(R.string.public_revoke, "(" + countdown + "s)");
                countdown--;
                confirmButton.setText(text);
                // Posting through the button keeps every tick on the UI thread that owns the
                // button.
                confirmButton.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Builds the whole hierarchy at once, so the buttons exist before the fragment attaches click
     * listeners to them.
     */
    public RevokePrivacyView(final Context context) {
        this.context = context;

        this.paddingPx = DisplayUtil.dip2px(context, 28.0F);
        this.marginPx = DisplayUtil.dip2px(context, 16.0F);
        this.gapPx = DisplayUtil.dip2px(context, 12.0F);
        this.buttonPaddingV = DisplayUtil.dip2px(context, 12.5F);
        this.buttonPaddingH = DisplayUtil.dip2px(context, 8.0F);

        // The transparent frame lets the rounded card drawable, inset by the 16 dp margin on each
        // side, be all that is visible.
        this.rootLayout = new FrameLayout(context);
        this.cardLayout = new ExposeConfigChangeLinearLayout(context);
        this.titleView = new TextView(context);
        this.contentView = new TextView(context);
        this.confirmButton = new TextView(context);
        this.cancelButton = new TextView(context);

        //background
        rootLayout.setBackgroundColor(Color.TRANSPARENT);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.rootLayout.setLayoutParams(layoutParams);

        cardLayout.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        cardLayout.setOrientation(LinearLayout.VERTICAL);

        FrameLayout.LayoutParams cardLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLayoutParams.leftMargin = marginPx;
        cardLayoutParams.rightMargin = marginPx;
        cardLayoutParams.bottomMargin = marginPx;
        cardLayoutParams.topMargin = marginPx;
        rootLayout.addView(cardLayout, cardLayoutParams);

        titleView.setTextSize(18f);
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.gravity = Gravity.CENTER;
        cardLayout.addView(titleView, titleLayoutParams);


        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayoutParams.topMargin = marginPx;
        cardLayout.addView(contentView, contentLayoutParams);


        //按钮行
        LinearLayout.LayoutParams buttonLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayoutParam.topMargin = marginPx;
        cardLayout.addView(buttonRow, buttonLayoutParam);

        // Zero width with weight 1 on both buttons splits the row's width evenly after the fixed
        // gap is taken out.
        ViewGroup.LayoutParams confirmLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        confirmButton.setTextSize(17f);
        confirmButton.setGravity(Gravity.CENTER);
        confirmButton.setPaddingRelative(buttonPaddingH, buttonPaddingV, buttonPaddingH, buttonPaddingV);
        confirmButton.setMaxLines(1);
        buttonRow.addView(confirmButton, confirmLayoutParams);

        // 中间的间隙 View
        View gapView = new View(context);
        // Height 0 is enough, since only its width matters in the horizontal row.
        LinearLayout.LayoutParams gapParam = new LinearLayout.LayoutParams(gapPx, 0); // 宽度为 gapPx
        gapView.setVisibility(View.INVISIBLE); // 使用 INVISIBLE 而不是 GONE，保持布局结构
        buttonRow.addView(gapView, gapParam);

        ViewGroup.LayoutParams cancelLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        cancelButton.setTextSize(17f);
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setPaddingRelative(buttonPaddingH, buttonPaddingV, buttonPaddingH, buttonPaddingV);
        cancelButton.setMaxLines(1);
        buttonRow.addView(cancelButton, cancelLayoutParams);

        // Compares against the stored mode so that configuration changes which leave night mode
        // the same do not repaint the card.
        cardLayout.setOnConfigurationChangedListener(new ExposeConfigChangeFrameLayout.OnConfigurationChangedListener() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                final boolean isNightMode = (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
                if (nightMode == isNightMode) {
                    return;
                }
                applyNightMode(isNightMode);
            }
        });

        // Initial colours follow the current UI mode, and this also sets nightMode for the
        // listener's later comparison.
        applyNightMode(DisplayUtil.isInNightUiMode());

        // Text is set after the colours; the revoke label shows no seconds until the countdown's
        // first tick replaces it.
        this.titleView.setText(InflaterHelper.parseString(R.string.public_revoke_privacy_title));
        this.contentView.setText(InflaterHelper.parseString(R.string.public_revoke_privacy_content));
        this.confirmButton.setText(InflaterHelper.parseString(R.string.public_revoke));
        this.cancelButton.setText(InflaterHelper.parseString(R.string.public_cancel));
       
    
    }



    /**
     * 应用夜间模式
     * @param isNightMode 是否夜间模式
     */
    final void applyNightMode(boolean isNightMode) {
        // Stored first so the configuration listener can skip a repeat of the same mode.
        this.nightMode = isNightMode;

        int bgRes;
        int titleColor, contentColor, confirmTextColor, cancelTextColor, disabledTextColor, btnRes;

        if (isNightMode) {
            bgRes = R.drawable.xiaomi_dialog_background_round_24dp_dark;
            titleColor = Color.parseColor("#E5FFFFFF");
            contentColor = Color.parseColor("#CCFFFFFF");
            confirmTextColor = Color.parseColor("#B2FFFFFF");
            cancelTextColor = Color.parseColor("#B2FFFFFF");
            disabledTextColor = Color.parseColor("#4DFFFFFF");
            btnRes = R.drawable.xiaomi_dialog_button_round_dark;
        } else {
            bgRes = R.drawable.xiaomi_dialog_background_round_24dp_light;
            titleColor = Color.BLACK;
            contentColor = Color.parseColor("#CC000000");
            confirmTextColor = Color.parseColor("#CC000000");
            cancelTextColor = Color.parseColor("#CC000000");
            disabledTextColor = Color.parseColor("#4D000000");
            btnRes = R.drawable.xiaomi_dialog_button_round_light;
        }

        // The first matching state set wins: enabled uses the normal colour, and disabled, as
        // during the countdown, uses the faded one.
        int[][] stateList = {new int[]{android.R.attr.state_enabled}, new int[]{-android.R.attr.state_enabled}};
        int[] textColorList = new int[] { confirmTextColor, disabledTextColor};

        cardLayout.setBackgroundResource(bgRes);
        titleView.setTextColor(titleColor);
        contentView.setTextColor(contentColor);

        confirmButton.setTextColor(new ColorStateList(stateList, textColorList));
        confirmButton.setBackgroundResource(btnRes);

        // Cancel is never disabled here, so it takes a single colour.
        cancelButton.setTextColor(cancelTextColor);
        cancelButton.setBackgroundResource(btnRes);

    }

    /**
     * 获取根布局
     * @return FrameLayout
     */
    public final FrameLayout getRootView() {
        // The fragment returns this frame as its content view.
        return rootLayout;
    }

    /**
     * 恢复状态
     * @param savedInstanceState
     */
    public final void restoreState(@Nullable Bundle savedInstanceState) {
        // Keeps the current count when the key is absent.
        if (savedInstanceState != null) {
            countdown = savedInstanceState.getInt("count", countdown);
        }
    }

    /**
     * 恢复倒计时
     */
    public final void onResume() {
        // The flag keeps a second resume during the countdown from posting another copy of the
        // task, which would make it tick twice per second.
        if (!timerRunning) {
            timerRunning = true;
            // Disabled before the first tick so the button cannot be pressed during the countdown.
            confirmButton.setEnabled(false);
            confirmButton.post(countdownTask);
        }
    }

    /** 保存状态 */
    public final void saveState(@Nullable Bundle outState) {
        if (outState != null) {
            // Uses the same key that restoreState reads.
            outState.putInt("count", countdown);
        }
    }

    /**
     * 设置监听器
     */
    public final void setListener(@Nullable RevokeListener listener) {
        // The click listener classes read this at each click; null makes both buttons do nothing.
        this.listener = listener;
    }

    /**
     * 监听
     */
    public interface RevokeListener {
        /**
         * onConfirm comes from the revoke button and onCancel from the cancel button, by way of
         * the click listener classes.
         */
        void onConfirm();
        void onCancel();
    }
}
