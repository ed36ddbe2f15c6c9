package cn.norvavio.moffice.plugin.app.util;

import java.io.File;

public class ClearBackUp {

    /**
     * Deletes everything inside dir, folders included, and keeps dir itself.
     */
    public static void forceClearDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            FileUtil.delAllFile(dir.getAbsolutePath());
        }
    }
}
