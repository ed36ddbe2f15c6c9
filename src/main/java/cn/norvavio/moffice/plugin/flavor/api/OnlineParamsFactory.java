/*
 * Creates the OnlineParamsApi for a context; DEFAULT builds a new OnlineParams on every call and
 * keeps no instance.
 */
package cn.norvavio.moffice.plugin.flavor.api;

import android.content.Context;

import cn.norvavio.moffice.plugin.flavor.impl.OnlineParams;

public interface OnlineParamsFactory {

    OnlineParamsFactory DEFAULT = new OnlineParamsFactory() {
        @Override
        public OnlineParamsApi create(Context context) {
            return new OnlineParams(context);
        }
    };

    OnlineParamsApi create(Context context);
}
