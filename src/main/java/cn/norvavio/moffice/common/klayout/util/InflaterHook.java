/*
 * Maps layout tag names to view classes and each view class to a binder class and an attribute
 * class. Each constant pairs one Android view type with its binder and attribute types, and the
 * constant names are the short tag names handleHookViewClass accepts. The two class-keyed lookups
 * compare classes by identity and climb the superclass chain. A widget with no constant therefore
 * inherits the entry of its nearest mapped ancestor, and any View subclass ends at the View entry
 * at worst.
 */
package cn.norvavio.moffice.common.klayout.util;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.norvavio.moffice.common.klayout.attribute.BaseAttribute;
import cn.norvavio.moffice.common.klayout.attribute.ButtonAttribute;
import cn.norvavio.moffice.common.klayout.attribute.CheckBoxAttribute;
import cn.norvavio.moffice.common.klayout.attribute.EditTextAttribute;
import cn.norvavio.moffice.common.klayout.attribute.ImageButtonAttribute;
import cn.norvavio.moffice.common.klayout.attribute.ImageViewAttribute;
import cn.norvavio.moffice.common.klayout.attribute.LinearLayoutAttribute;
import cn.norvavio.moffice.common.klayout.attribute.ListViewAttribute;
import cn.norvavio.moffice.common.klayout.attribute.RadioButtonAttribute;
import cn.norvavio.moffice.common.klayout.attribute.RadioGroupAttribute;
import cn.norvavio.moffice.common.klayout.attribute.RelativeLayoutAttribute;
import cn.norvavio.moffice.common.klayout.attribute.ScrollViewAttribute;
import cn.norvavio.moffice.common.klayout.attribute.SeekBarAttribute;
import cn.norvavio.moffice.common.klayout.attribute.TextViewAttribute;

import com.plugin.BaseViewBinder;
import com.plugin.ButtonBinder;
import com.plugin.CheckBoxBinder;
import com.plugin.EditTextBinder;
import com.plugin.FrameLayoutBinder;
import com.plugin.ImageButtonBinder;
import com.plugin.ImageViewBinder;
import com.plugin.LinearLayoutBinder;
import com.plugin.ListViewBinder;
import com.plugin.RadioButtonBinder;
import com.plugin.RadioGroupBinder;
import com.plugin.RelativeLayoutBinder;
import com.plugin.ScrollViewBinder;
import com.plugin.SeekBarBinder;
import com.plugin.TextViewBinder;

public enum InflaterHook {
    ScrollView(ScrollView.class, ScrollViewBinder.class, ScrollViewAttribute.class),
    RelativeLayout(RelativeLayout.class, RelativeLayoutBinder.class, RelativeLayoutAttribute.class),
    LinearLayout(LinearLayout.class, LinearLayoutBinder.class, LinearLayoutAttribute.class),
    /**
     * FrameLayout has no attribute subclass of its own and shares BaseAttribute with View.
     */
    FrameLayout(FrameLayout.class, FrameLayoutBinder.class, BaseAttribute.class),
    CheckBox(CheckBox.class, CheckBoxBinder.class, CheckBoxAttribute.class),
    Button(Button.class, ButtonBinder.class, ButtonAttribute.class),
    EditText(EditText.class, EditTextBinder.class, EditTextAttribute.class),
    TextView(TextView.class, TextViewBinder.class, TextViewAttribute.class),
    ImageButton(ImageButton.class, ImageButtonBinder.class, ImageButtonAttribute.class),
    ImageView(ImageView.class, ImageViewBinder.class, ImageViewAttribute.class),
    ListView(ListView.class, ListViewBinder.class, ListViewAttribute.class),
    RadioGroup(RadioGroup.class, RadioGroupBinder.class, RadioGroupAttribute.class),
    RadioButton(RadioButton.class, RadioButtonBinder.class, RadioButtonAttribute.class),
    SeekBar(SeekBar.class, SeekBarBinder.class, SeekBarAttribute.class),
    /**
     * Catch-all for any View subclass without a closer ancestor in this list.
     */
    View(View.class, BaseViewBinder.class, BaseAttribute.class);
    
    private Class<? extends BaseAttribute> attributeClass;
    private Class<? extends View> viewClass;
    /**
     * Binder type that handleParseClass returns for the view class.
     */
    private Class<? extends BaseViewBinder> parseClass;

    private InflaterHook(Class<? extends View> viewClass,
        Class<? extends BaseViewBinder> parseClass, Class<? extends BaseAttribute> attributeClass) {
        this.viewClass = viewClass;
        this.parseClass = parseClass;
        this.attributeClass = attributeClass;
    }

    public static Class<? extends BaseAttribute> handleAttributeClass(Class<? extends View> viewClass) {
        for (InflaterHook hook : InflaterHook.values()) {
            if (hook.viewClass == viewClass) {
                return hook.attributeClass;
            }
        }
        // With no exact match, retries with the superclass, so android.widget.Switch climbs
        // through CompoundButton to Button. A null class throws NullPointerException.
        return handleAttributeClass((Class<? extends View>) viewClass.getSuperclass());
    }

    public static Class<? extends View> handleHookViewClass(String viewName) throws Exception {
        for (InflaterHook hook : InflaterHook.values()) {
            // Matches constant names exactly and case-sensitively; this is how "View" resolves to
            // android.view.View, which the android.widget fallback below would not find.
            if (TextUtils.equals(hook.name(), viewName)) {
                return hook.viewClass;
            }
        }
        if (!viewName.contains(".")) {
            // Names without a package, such as "HorizontalScrollView", are looked up in
            // android.widget; names with a dot are taken as fully qualified.
            viewName = "android.widget." + viewName;
        }
        // Throws ClassNotFoundException for unknown names and ClassCastException if the class is
        // not a View.
        return Class.forName(viewName).asSubclass(View.class);
    }

    public static Class<? extends BaseViewBinder> handleParseClass(
        Class<? extends View> viewClass) {
        for (InflaterHook hook : InflaterHook.values()) {
            if (hook.viewClass == viewClass) {
                return hook.parseClass;
            }
        }
        // Same superclass climb as handleAttributeClass, so HorizontalScrollView gets
        // FrameLayoutBinder through FrameLayout.
        return handleParseClass((Class<? extends View>) viewClass.getSuperclass());
    }
}
