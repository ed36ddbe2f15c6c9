/*
 * Captures the generic type List<String> so Gson builds an element-aware adapter.
 */
package cn.norvavio.moffice.plugin.flavor.logic;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class BannerBeanassemblyTypeTypeToken extends TypeToken<List<String>> {}
