package com.plugin;

import java.io.File;
import java.util.Collection;

/**
 * Path helpers shared by the class loader factories.
 */
final class ClassLoaderPaths {

    private ClassLoaderPaths() {
    }

    /**
     * Joins the given files into a dex path string.
     */
    static String joinPaths(Collection<File> files) {
        StringBuilder builder = new StringBuilder();
        for (File file : files) {
            // The separator goes only between entries, so an empty collection gives an empty
            // string and one file gives just its absolute path.
            if (builder.length() > 0) {
                builder.append(File.pathSeparator);
            }
            builder.append(file.getAbsolutePath());
        }
        return builder.toString();
    }

    /**
     * Joins the parent directories of the given files into a library search path string.
     */
    static String joinParentPaths(Collection<File> files) {
        StringBuilder builder = new StringBuilder();
        for (File file : files) {
            File parent = file.getParentFile();
            // Entries without a parent are skipped. Duplicate parents are kept, so two files in
            // one directory list that directory twice.
            if (parent == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(File.pathSeparator);
            }
            builder.append(parent.getAbsolutePath());
        }
        return builder.toString();
    }
}
