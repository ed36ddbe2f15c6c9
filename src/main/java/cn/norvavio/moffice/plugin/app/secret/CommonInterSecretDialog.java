/*
 * Builds a fixed-width consent dialog from an inflated layout. It fills the labels through
 * setupText, sets an HTML message whose links are clickable and not underlined, and applies day or
 * night colours in updateUI. Labels are read with InflaterHelper.string after
 * InflaterHelper.clean(). setupText runs both during construction and at the end of every updateUI
 * call, so the four labels are reloaded on each refresh while the message is set only once. Each
 * button calls the SecretTipDialogListener from BaseSecretDialog and then dismisses the dialog.
 */
package cn.norvavio.moffice.plugin.app.secret;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.norvavio.moffice.common.klayout.util.InflaterHelper;
import cn.norvavio.moffice.plugin.app.R;
import cn.norvavio.moffice.util.DisplayUtil;
import cn.norvavio.moffice.util.UIUtil;

public class CommonInterSecretDialog extends BaseSecretDialog {

    private TextView mNegativeTv;
    private TextView mPositiveTv;
    private TextView mMessageTv;
    private TextView mMainTitleTv;
    private TextView mSmallTipTv;
    private View mRootView;
    private View mContentView;
    private View mTempLine;
    /**
     * Set in the constructor before initDialog, because getDrawable, setWindowSize and updateUI
     * read resources and sizes from it while the dialog is still being built.
     */
    Context context;

    /**
     * Builds a button background with an 18dp corner radius. setCornerRadii takes x,y pairs for
     * top-left, top-right, bottom-right and bottom-left, so left-to-right layouts round the
     * positive button's bottom-right corner and the negative button's bottom-left. RTL swaps them.
     * The fill reflects night mode when called.
     */
    private Drawable getDrawable(final boolean isPositive) {
        return new GradientDrawable() {
            {
                float radius = DisplayUtil.dip2px(context, 18);
                setShape(RECTANGLE);
                setColor(DisplayUtil.isInNightUiMode() ? 0xff444444 : 0xffffffff);
                setCornerRadii(DisplayUtil.isRTL() ?
                        isPositive ?
                                new float[]{0, 0, 0, 0, 0, 0, radius, radius} :
                                new float[]{0, 0, 0, 0, radius, radius, 0, 0} :
                        isPositive ?
                                new float[]{0, 0, 0, 0, radius, radius, 0, 0} :
                                new float[]{0, 0, 0, 0, 0, 0, radius, radius}
                );
            }
        };
    }

    public CommonInterSecretDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        initDialog(context);
    }

    private void initDialog(Context context) {
        mRootView = LayoutInflater.from(context).inflate(R.layout.wps_lite_oppo_secrettip_dialog, null);
        // A null inflation result makes the constructor throw rather than leave the view fields
        // null.
        if (mRootView != null) {
            mContentView = mRootView.findViewById(R.id.root);
            mNegativeTv = (TextView) mRootView.findViewById(R.id.exit);
            mPositiveTv = (TextView) mRootView.findViewById(R.id.positive);
            mMessageTv = (TextView) mRootView.findViewById(R.id.message);
            mMainTitleTv = (TextView) mRootView.findViewById(R.id.main_title);
            mSmallTipTv = (TextView) mRootView.findViewById(R.id.small_tip);
            mTempLine = mRootView.findViewById(R.id.temp_line);

            // setupText needs the four label views that were just looked up, so it must run after
            // findViewById.
            setupText();

            setContentView(mRootView);
            setCanceledOnTouchOutside(false);
            setMessage();
            setWindowSize();
            // updateUI ends by calling setupText again, so the labels are loaded twice during
            // construction.
            updateUI();
            mNegativeTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is fetched at click time, so one set after construction still
                    // receives the click; dismiss happens either way.
                    if (getSecretTipDialogListener() != null) {
                        getSecretTipDialogListener().clickNegative();
                    }
                    dismiss();
                }
            });
            mPositiveTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getSecretTipDialogListener() != null) {
                        getSecretTipDialogListener().clickPositive();
                    }
                    dismiss();
                }
            });
        } else {
            throw new RuntimeException("inflate fail");
        }
    }

    private void removeHyperLinkUnderline(TextView textView) {
        CharSequence text = textView.getText();
        // Only Spannable text is changed; setMessage calls this after setMovementMethod, and text
        // of any other kind keeps its spans.
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable spannableText = (Spannable) textView.getText();
            URLSpan[] urlSpans = spannableText.getSpans(0, spannableText.length(), URLSpan.class);
            if (urlSpans != null) {
                for (URLSpan item : urlSpans) {
                    if (item != null && item.getURL() != null) {
                        // Each link range gets a ForegroundColorSpan over exactly that range, in
                        // the colour from getTextPaintColor.
                        spannableText.setSpan(new ForegroundColorSpan(getTextPaintColor()), spannableText.getSpanStart(item), spannableText.getSpanEnd(item), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }

            NoUnderlineSpan noUnderline = new NoUnderlineSpan();
            // A single span from 0 to the length read at the start turns underline off across the
            // whole message when it is drawn.
            spannableText.setSpan(noUnderline, 0, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    private void setMessage() {
        // Formats the message with the service URL and then the policy URL; unlike the labels, it
        // is not reloaded by updateUI.
        String message = InflaterHelper.string("public_scre_dialog_message", true, getServiceUrl(), getSecretPolicyUrl());
        mMessageTv.setText(Html.fromHtml(message));
        mMessageTv.setMovementMethod(LinkMovementMethod.getInstance());
        removeHyperLinkUnderline(mMessageTv);
        // A transparent highlight keeps a tapped link from showing the press highlight that
        // LinkMovementMethod draws.
        mMessageTv.setHighlightColor(android.graphics.Color.TRANSPARENT);
    }

    private void setWindowSize() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Only the width changes, to 320dp in pixels; the height stays as the window attributes
        // already had it.
        lp.width = DisplayUtil.dip2px(context, 320);
        dialogWindow.setAttributes(lp);
    }

    private void setupText() {
        // Runs before each batch of four label lookups, both from initDialog and from updateUI.
        InflaterHelper.clean();
        mMainTitleTv.setText(InflaterHelper.string("public_scre_dialog_title", true));
        mSmallTipTv.setText(InflaterHelper.string("public_color_scre_dialog_smallTip", true));
        mNegativeTv.setText(InflaterHelper.string("public_secre_dialog_exit", true));
        mPositiveTv.setText(InflaterHelper.string("public_secre_dialog_positive", true));
    }

    @Override
    public int getTextPaintColor() {
        return getContext().getResources().getColor(R.color.public_color_scre_dialog_service);
    }

    @Override
    public void updateUI() {
        // Day resources load first and are all replaced in night mode. At night the separator
        // takes the small-tip colour and the ripple is GRAY rather than LTGRAY.
        boolean isNightMode = DisplayUtil.isInNightUiMode();


        Drawable backgroundDrawable = context.getResources().getDrawable(R.drawable.oppo_sectettip_bg);
        int mainTitleColor = context.getResources().getColor(R.color.public_color_scre_dialog_title);
        int smallTipColor = context.getResources().getColor(R.color.public_color_scre_dialog_smallTip);
        int tempLineColor = context.getResources().getColor(R.color.public_color_scre_dialog_line);
        int rippleColor = android.graphics.Color.LTGRAY;
        if (isNightMode) {
            backgroundDrawable = context.getResources().getDrawable(R.drawable.oppo_sectettip_dark_bg);
            mainTitleColor = context.getResources().getColor(R.color.public_color_scre_dialog_dark_title);
            smallTipColor = context.getResources().getColor(R.color.public_color_scre_dialog_dark_smallTip);
            tempLineColor = smallTipColor;
            rippleColor = android.graphics.Color.GRAY;
        }
        UIUtil.setBackground(mContentView, backgroundDrawable);
        //主标题就是普通文本
        mMainTitleTv.setTextColor(mainTitleColor);
        //正文文字颜色、按钮文字颜色一致
        mMessageTv.setTextColor(mainTitleColor);
        mPositiveTv.setTextColor(mainTitleColor);
        mNegativeTv.setTextColor(mainTitleColor);
        //小tip文字颜色一致
        mSmallTipTv.setTextColor(smallTipColor);
        // 分割线
        mTempLine.setBackgroundColor(tempLineColor);

        // Fresh drawables are built on each call so the corner fill follows the current mode.
        setBackgroundWithRipple(mNegativeTv, getDrawable(false), rippleColor);
        setBackgroundWithRipple(mPositiveTv, getDrawable(true), rippleColor);

        // Reloads the labels after restyling, so each updateUI call also refreshes their text.
        setupText();
    }

    /**
     * Still an UnderlineSpan by type, but drawing through it turns underline off.
     */
    public static class NoUnderlineSpan extends UnderlineSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }
}
