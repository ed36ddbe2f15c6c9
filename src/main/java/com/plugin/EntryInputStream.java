package com.plugin;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The stream of one entry of a plugin archive, read once from start to end and closed by its
 * reader.
 */
final class EntryInputStream extends FilterInputStream {

    EntryInputStream(InputStream in) {
        super(in);
    }
}
