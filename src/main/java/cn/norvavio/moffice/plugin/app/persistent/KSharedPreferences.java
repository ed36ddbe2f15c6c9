package cn.norvavio.moffice.plugin.app.persistent;

import android.content.Context;
import android.content.SharedPreferences;

public class KSharedPreferences {

    /**
     * The app's private preference file of that name.
     */
    public static SharedPreferences get(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
