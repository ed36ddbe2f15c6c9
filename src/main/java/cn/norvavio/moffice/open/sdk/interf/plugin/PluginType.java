/*
 * Lists the plugin archives that can be fetched, each with the document assemblies it covers, and
 * maps a base path to that archive's file name. PackagingType queries the assemblies to pick a
 * type, and PluginConfig.Builder calls getConcreteUrl to finish the URL.
 */
package cn.norvavio.moffice.open.sdk.interf.plugin;

import android.text.TextUtils;

import cn.norvavio.moffice.open.sdk.Assembly;

import java.io.Serializable;

public enum PluginType implements Serializable {
    /**
     * NONE covers no assembly and adds no file name.
     */
    NONE,
    ALL(Assembly.Writer, Assembly.Excel, Assembly.PPT, Assembly.PDF),
    PDF(Assembly.PDF),
    PRESENTATION(Assembly.PPT),
    WRITER(Assembly.Writer),
    SHEET(Assembly.Excel),
    OFFICE(Assembly.Writer, Assembly.Excel, Assembly.PPT);

    private final Assembly[] assemblies;

    PluginType(Assembly... assemblies) {
        // A null array becomes empty, so the lookups below can always iterate.
        this.assemblies = assemblies == null ? new Assembly[0] : assemblies;
    }

    public final String getConcreteUrl(String pathUrl) {
        // Empty input and URLs that already end in .zip pass through unchanged. Otherwise a '/' is
        // ensured before the file name, so for PDF both 'base/p' and 'base/p/' give
        // 'base/p/pdf_international.zip'. NONE gets the path with the slash only.
        if (TextUtils.isEmpty(pathUrl)) {
            return pathUrl;
        } else if (pathUrl.endsWith(".zip")) {
            return pathUrl;
        }

        if (!pathUrl.endsWith("/")) {
            pathUrl = pathUrl + "/";
        }
        switch (this) {
            case ALL:
                return pathUrl + "total_international.zip";
            case SHEET:
                return pathUrl + "sheet_international.zip";
            case WRITER:
                return pathUrl + "writer_international.zip";
            case PRESENTATION:
                return pathUrl + "ppt_international.zip";
            case PDF:
                return pathUrl + "pdf_international.zip";
            case OFFICE:
                return pathUrl + "office_international.zip";
            default:
                return pathUrl;
        }
    }

    /**
     * @return 返回PluginType支持的套件
     */
    public final Assembly[] getSupportedAssemblies() {
        // Returns the enum's own array, not a copy.
        return assemblies;
    }

    /**
     * Uses the same identity match as PackagingType and returns true on the first hit.
     */
    public final boolean isSupported(Assembly assembly) {
        for (Assembly supported : assemblies) {
            if (supported == assembly) {
                return true;
            }
        }
        return false;
    }
}
