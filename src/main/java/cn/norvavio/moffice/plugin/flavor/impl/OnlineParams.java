/*
 * Implements the online-parameters API as a stub: init does nothing, and the package-name lookup
 * always returns an empty list.
 */
package cn.norvavio.moffice.plugin.flavor.impl;

import android.content.Context;

import cn.norvavio.moffice.plugin.flavor.api.OnlineParamsApi;

import java.util.Collections;
import java.util.List;

public class OnlineParams implements OnlineParamsApi {
	private final Context context;

	public OnlineParams(Context context) {
		this.context = context;
	}

    public void init() {
	}

	@Override
    public List<String> getWpsPackageNames() {
        // The list from Collections.emptyList is immutable, so callers that try to add names to it
        // get an exception.
        return Collections.emptyList();
    }
}
