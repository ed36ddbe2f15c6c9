/*
 * Applies the values of a parsed attribute object to an Android view, and serves as the base of a
 * binder family in which each subclass calls super.apply() and then sets widget-specific
 * properties. A caller gives the binder its view through setView and fills the public attribute
 * field, then calls apply, which walks a fixed sequence: id and tag, size, background, padding,
 * margins, relative rules, gravity and weight, then flags such as visibility, scrollbars,
 * accessibility and elevation. Most steps treat a null, zero or sentinel value as "not set" and
 * leave the view's current value alone. Relative-layout rules find their anchor views by tag in
 * the parent, so those anchors must already be attached and tagged.
 */
package com.plugin;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.norvavio.moffice.common.klayout.attribute.BaseAttribute;
import cn.norvavio.moffice.common.klayout.util.InflaterHelper;
import cn.norvavio.moffice.common.klayout.util.InflaterIDHelper;

public class BaseViewBinder<T extends View, M extends BaseAttribute> {

    /**
     * The target view. It must be set through setView before apply runs, because apply
     * dereferences it as soon as attribute is non-null.
     */
    protected View view;
    /**
     * Declared as BaseAttribute rather than M, so each subclass casts it to its own attribute
     * type; an attribute of the wrong subtype fails at that cast.
     */
    public  BaseAttribute attribute;

    /**
     * A null attribute makes the whole method a no-op. Most later steps re-read
     * view.getLayoutParams() instead of reusing a local, because setLayoutParams may have replaced
     * it in an earlier step.
     */
    public void apply() {
        if (attribute == null) {
            return;
        }

        // Gives every bound view the id from InflaterIDHelper's shared instance, which is the id
        // that later RelativeLayout rules use when this view serves as another view's anchor.
        view.setId(InflaterIDHelper.getInstance().getId());

        String tag = attribute.getTag();
        if (!TextUtils.isEmpty(tag)) {
            view.setTag(tag);
        }

        Integer width = attribute.getWidth();
        Integer height = attribute.getHeight();
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // A view with no params yet gets plain MarginLayoutParams, defaulting each missing size to
        // WRAP_CONTENT. Because these are not RelativeLayout, LinearLayout or FrameLayout params,
        // the relative-rule, gravity and weight steps below skip such a view.
        if (layoutParams == null) {
            layoutParams = new ViewGroup.MarginLayoutParams(
                    width != null ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
                    height != null ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            if (width != null) {
                layoutParams.width = width;
            }
            if (height != null) {
                layoutParams.height = height;
            }
        }
        view.setLayoutParams(layoutParams);

        Integer minWidth = attribute.getMinWidth();
        if (minWidth != null) {
            view.setMinimumWidth(minWidth);
        }

        Integer minHeight = attribute.getMinHeight();
        if (minHeight != null) {
            view.setMinimumHeight(minHeight);
        }

        Drawable background = attribute.getBackground();
        // With the effect flag set, InflaterHelper applies the background even when it is null;
        // without the flag, a null background leaves the current one in place.
        if (attribute.isEffect()) {
            InflaterHelper.setBackgroundWithRipple(view, background);
        } else {
            if (background != null) {
                view.setBackgroundDrawable(background);
            }
        }

        // padding
        Integer padding = attribute.getPadding();
        // Each side falls back to the shared padding value. Example: padding 8 and paddingTop 2
        // give left 8, top 2, right 8, bottom 8.
        Integer paddingTop = attribute.getPaddingTop();
        if (paddingTop == null) {
            paddingTop = padding;
        }
        Integer paddingBottom = attribute.getPaddingBottom();
        if (paddingBottom == null) {
            paddingBottom = padding;
        }
        Integer paddingLeft = attribute.getPaddingLeft();
        if (paddingLeft == null) {
            paddingLeft = padding;
        }
        Integer paddingRight = attribute.getPaddingRight();
        if (paddingRight == null) {
            paddingRight = padding;
        }

        // Padding is written only when at least one side resolved to a value. Once it is written,
        // any side that is still null becomes 0, so paddingTop 4 alone yields (0, 4, 0, 0) and
        // clears the other existing padding.
        if (paddingTop != null || paddingLeft != null
                || paddingBottom != null || paddingRight != null) {
            // From API 17 the left and right values are passed as start and end, so they swap
            // sides under right-to-left layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                view.setPaddingRelative(paddingLeft == null ? 0 : paddingLeft,
                        paddingTop == null ? 0 : paddingTop,
                        paddingRight == null ? 0 : paddingRight,
                        paddingBottom == null ? 0 : paddingBottom);
            } else {
                view.setPadding(paddingLeft == null ? 0 : paddingLeft,
                        paddingTop == null ? 0 : paddingTop,
                        paddingRight == null ? 0 : paddingRight,
                        paddingBottom == null ? 0 : paddingBottom);
            }
        }

        // margin
        layoutParams = this.view.getLayoutParams();
        // Margins need MarginLayoutParams, which includes the params created above. Any other
        // params type skips margins entirely.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            Integer margin = attribute.getMargin();
            Integer marginTop = attribute.getMarginTop();
            if (marginTop == null) {
                marginTop = margin;
            }
            Integer marginBottom = attribute.getMarginBottom();
            if (marginBottom == null) {
                marginBottom = margin;
            }
            Integer marginLeft = attribute.getMarginLeft();
            if (marginLeft == null) {
                marginLeft = margin;
            }
            Integer marginRight = attribute.getMarginRight();
            if (marginRight == null) {
                marginRight = margin;
            }

            Integer marginStart = attribute.getMarginStart();
            if (marginStart == null) {
                marginStart = margin;
            }
            Integer marginEnd = attribute.getMarginEnd();
            if (marginEnd == null) {
                marginEnd = margin;
            }

            // Only sides that resolved to a value are written. A side left null keeps whatever
            // margin the params already had.
            if (marginTop != null || marginLeft != null
                    || marginRight != null || marginBottom != null
                    || marginStart != null || marginEnd != null) {
                ViewGroup.MarginLayoutParams marginLayoutParams
                        = (ViewGroup.MarginLayoutParams) layoutParams;

                if (marginTop != null) {
                    marginLayoutParams.topMargin = marginTop;
                }
                if (marginBottom != null) {
                    marginLayoutParams.bottomMargin = marginBottom;
                }
                if (marginLeft != null) {
                    marginLayoutParams.leftMargin = marginLeft;
                }
                if (marginRight != null) {
                    marginLayoutParams.rightMargin = marginRight;
                }

                // Start and end margins apply only from API 17. The two checks are independent, so
                // each is set on its own.
                if (marginStart != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    marginLayoutParams.setMarginStart(marginStart);
                }  if (marginEnd != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    marginLayoutParams.setMarginEnd(marginEnd);
                }

                view.setLayoutParams(layoutParams);
            }
        }

        // align; a missing anchor view skips the remaining relative rules
        layoutParams = this.view.getLayoutParams();
        // A missing anchor, or a null parent while any anchor tag is set, leaves the block early.
        // That skips the alignParent and center rules and the final setLayoutParams as well.
        align:
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams relativeLayoutParams
                    = (RelativeLayout.LayoutParams) layoutParams;

            // Anchors are searched with findViewWithTag from the direct parent, so an anchor has
            // to be tagged and attached before this view is bound.
            ViewGroup parent = (ViewGroup) view.getParent();

            if (attribute.getAlignBottom() != null) {
                View alignBottomView = null;
                if (parent != null) {
                    alignBottomView = parent.findViewWithTag(attribute.getAlignBottom());
                }
                if (alignBottomView != null) {
                    relativeLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, alignBottomView.getId());
                } else {
                    break align;
                }
            }

            if (attribute.getAlignTop() != null) {
                View alignTopView = null;
                if (parent != null) {
                    alignTopView = parent.findViewWithTag(attribute.getAlignTop());
                }
                if (alignTopView != null) {
                    relativeLayoutParams.addRule(RelativeLayout.ALIGN_TOP, alignTopView.getId());
                } else {
                    break align;
                }
            }

            // From API 17 start falls back to left and end falls back to right. Example:
            // alignStart null and alignLeft "title" looks up "title" and adds ALIGN_START. Below
            // API 17 only the left and right values are used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if ((attribute.getAlignStart() != null ? attribute.getAlignStart() : attribute.getAlignLeft()) != null) {
                    View alignStartView = null;
                    if (parent != null) {
                        alignStartView = parent.findViewWithTag(
                                attribute.getAlignStart() != null ?
                                        attribute.getAlignStart() : attribute.getAlignLeft());
                    }
                    if (alignStartView != null) {
                        relativeLayoutParams.addRule(RelativeLayout.ALIGN_START, alignStartView.getId());
                    } else {
                        break align;
                    }
                }

                if ((attribute.getAlignEnd() != null ? attribute.getAlignEnd() : attribute.getAlignRight()) != null) {
                    View alignEndView = null;
                    if (parent != null) {
                        alignEndView = parent.findViewWithTag(
                                attribute.getAlignEnd() != null ?
                                        attribute.getAlignEnd() : attribute.getAlignRight());
                    }
                    if (alignEndView != null) {
                        relativeLayoutParams.addRule(RelativeLayout.ALIGN_END, alignEndView.getId());
                    } else {
                        break align;
                    }
                }
            } else {
                if (attribute.getAlignLeft() != null) {
                    View alignLeftView = null;
                    if (parent != null) {
                        alignLeftView = parent.findViewWithTag(attribute.getAlignLeft());
                    }
                    if (alignLeftView != null) {
                        relativeLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, alignLeftView.getId());
                    } else {
                        break align;
                    }
                }

                if (attribute.getAlignRight() != null) {
                    View alignRightView = null;
                    if (parent != null) {
                        alignRightView = parent.findViewWithTag(attribute.getAlignRight());
                    }
                    if (alignRightView != null) {
                        relativeLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, alignRightView.getId());
                    } else {
                        break align;
                    }
                }
            }

            // These parent-relative and centering rules need no anchor, but they still run only
            // when no anchor lookup above has failed.
            if (attribute.isAlignParentTop()) {
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }

            if (attribute.isAlignParentBottom()) {
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            if (attribute.isAlignParentLeft()) {
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }

            if (attribute.isAlignParentRight()) {
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            if (attribute.isCenterVertical()) {
                relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            }

            if (attribute.isCenterHorizontal()) {
                relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }

            if (attribute.isCenterInParent()) {
                relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            }

            this.view.setLayoutParams(relativeLayoutParams);
        }

        // gravity
        int layoutGravity = attribute.getLayoutGravity();
        // A layout gravity of 0 counts as unset. It is applied only to LinearLayout or FrameLayout
        // params; other params types ignore it.
        if (layoutGravity != 0) {
            layoutParams = this.view.getLayoutParams();
            if (layoutParams instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams linearLayoutParams =
                        (LinearLayout.LayoutParams) layoutParams;
                linearLayoutParams.gravity = layoutGravity;

                this.view.setLayoutParams(linearLayoutParams);
            } else if (layoutParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams frameLayoutParams =
                        (FrameLayout.LayoutParams) layoutParams;
                frameLayoutParams.gravity = layoutGravity;

                this.view.setLayoutParams(frameLayoutParams);
            }
        }

        // weight
        Float weight = attribute.getWeight();
        // Only a positive weight is applied, and only when the view sits in LinearLayout params.
        if (weight != null && weight > 0) {
            if (this.view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams linearLayoutParams
                        = (LinearLayout.LayoutParams) this.view.getLayoutParams();

                linearLayoutParams.weight = weight;

                this.view.setLayoutParams(linearLayoutParams);
            }
        }

        // visibility
        int visibility = attribute.getVisibility();
        // Applied unconditionally with whatever value the attribute reports.
        view.setVisibility(visibility);

        // alpha
        float alpha = attribute.getAlpha();
        // -1 is the marker for "alpha not set".
        if (alpha != -1) {
            view.setAlpha(alpha);
        }

        // toLeftOf
        // toRightOf
        // above
        // below
        layoutParams = this.view.getLayoutParams();
        // Unlike the align block, a missing anchor here drops only that single rule, and these
        // rules are added even when the align block stopped early.
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams relativeLayoutParams
                    = (RelativeLayout.LayoutParams) layoutParams;
            ViewGroup viewGroup = (ViewGroup) view.getParent();
            // A detached view has no parent to search, so all four rules and the params update are
            // skipped.
            if (viewGroup != null) {

                if (!TextUtils.isEmpty(attribute.getBelowOf())) {
                    View viewWithTag
                            = viewGroup.findViewWithTag(attribute.getBelowOf());
                    if (viewWithTag != null) {
                        relativeLayoutParams
                                .addRule(RelativeLayout.BELOW,
                                        viewWithTag.getId());
                    }
                }
                if (!TextUtils.isEmpty(attribute.getAboveOf())) {
                    View viewWithTag
                            = viewGroup.findViewWithTag(attribute.getAboveOf());
                    if (viewWithTag != null) {
                        relativeLayoutParams
                                .addRule(RelativeLayout.ABOVE,
                                        viewWithTag.getId());
                    }
                }
                if (!TextUtils.isEmpty(attribute.getToLeftOf())) {
                    View viewWithTag
                            = viewGroup.findViewWithTag(attribute.getToLeftOf());
                    if (viewWithTag != null) {
                        relativeLayoutParams
                                .addRule(RelativeLayout.LEFT_OF,
                                        viewWithTag.getId());
                    }
                }
                if (!TextUtils.isEmpty(attribute.getToRightOf())) {
                    View viewWithTag
                            = viewGroup.findViewWithTag(attribute.getToRightOf());
                    if (viewWithTag != null) {
                        relativeLayoutParams
                                .addRule(RelativeLayout.RIGHT_OF,
                                        viewWithTag.getId());
                    }
                }

                view.setLayoutParams(relativeLayoutParams);
            }
        }

        // clipChildren
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setClipChildren(attribute.isClipChildren());
        }

        // focusable
        Boolean focusable = attribute.isFocusable();
        // The Boolean attributes from here on use null to mean "leave the view's default".
        if (focusable != null) {
            view.setFocusable(focusable);
        }

        // focusableInTouchMode
        Boolean focusableInTouchMode = attribute.isFocusableInTouchMode();
        if (focusableInTouchMode != null) {
            view.setFocusableInTouchMode(focusableInTouchMode);
        }

        // scrollbars
        String scrollbars = attribute.getScrollbars();
        if (scrollbars != null) {
            // "none" or "null", in any case, hides both scroll bars. An unrecognised value leaves
            // both untouched.
            if (scrollbars.equalsIgnoreCase("none")
                    || "null".equalsIgnoreCase(scrollbars)) {
                view.setVerticalScrollBarEnabled(false);
                view.setHorizontalScrollBarEnabled(false);
            } else if (scrollbars.equalsIgnoreCase("vertical")) {
                view.setHorizontalScrollBarEnabled(false);
                view.setVerticalScrollBarEnabled(true);
            } else if (scrollbars.equalsIgnoreCase("horizontal")) {
                view.setVerticalScrollBarEnabled(false);
                view.setHorizontalScrollBarEnabled(true);
            }
        }

        // scrollbarStyle
        String scrollbarStyle = attribute.getScrollbarStyle();
        // Calling equalsIgnoreCase on the literal makes a null style fall through every branch
        // without throwing.
        if ("insideOverlay".equalsIgnoreCase(scrollbarStyle)) {
            view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        } else if ("insideInset".equalsIgnoreCase(scrollbarStyle)) {
            view.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        } else if ("outsideOverlay".equalsIgnoreCase(scrollbarStyle)) {
            view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        } else if ("outsideInset".equalsIgnoreCase(scrollbarStyle)) {
            view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        }

        // clickable
        Boolean clickable = attribute.getClickable();
        if (clickable != null) {
            view.setClickable(clickable);
        }

        // fitsSystemWindows
        Boolean fitsSystemWindows = attribute.isFitsSystemWindows();
        // fitsSystemWindows is applied only to ViewGroups.
        if(fitsSystemWindows != null  && view instanceof ViewGroup) {
            ((ViewGroup) view).setFitsSystemWindows(fitsSystemWindows);
        }

        // clipToPadding
        Boolean clipToPadding = attribute.isClipToPadding();
        // Needs API 21 and a ViewGroup; otherwise the value is ignored.
        if(clipToPadding != null  && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                view instanceof ViewGroup) {
            ((ViewGroup) view).setClipToPadding(clipToPadding);
        }

        // layoutDirection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            String layoutDirection = attribute.getLayoutDirection();
            // Matching is case-sensitive through TextUtils.equals, so "LTR" or a null value leaves
            // the direction unchanged.
            if (TextUtils.equals("ltr", layoutDirection)) {
                view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } else if (TextUtils.equals("rtl", layoutDirection)) {
                view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            } else if (TextUtils.equals("locale", layoutDirection)) {
                view.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
            } else if (TextUtils.equals("inherit", layoutDirection)) {
                view.setLayoutDirection(View.LAYOUT_DIRECTION_INHERIT);
            }
        }

        // contentDescription
        String contentDescription = attribute.getContentDescription();
        // Always written, whatever the attribute holds, after passing through
        // InflaterHelper.parseString.
        view.setContentDescription(InflaterHelper.parseString(contentDescription));

        // importantForAccessibility
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String importantForAccessibility = attribute.getImportantForAccessibility();
            // Case-sensitive exact match on API 16 and later; any other string leaves the setting
            // alone.
            if ("no".equals(importantForAccessibility)) {
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            } else if ("noHideDescendants".equals(importantForAccessibility)) {
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            } else if ("auto".equals(importantForAccessibility)) {
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            } else if ("yes".equals(importantForAccessibility)) {
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }

        //elevation
        Float elevation = attribute.getElevation();
        // A null or negative elevation is skipped, and elevation is applied only from API 21.
        if (elevation != null && elevation >= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setElevation(elevation);
            }
        }
    }

    public final void setView(View view) {
        this.view = view;
    }

    /**
     * The cast to T is unchecked, so a view of the wrong class surfaces as a ClassCastException
     * where the caller uses the result as T.
     */
    public final T getView() {
        return (T) view;
    }

}
