/*
 * Keeps a bounded list of distinct non-empty strings in insertion order, with synchronized adds.
 * When the list is full and a listener is set, the oldest entries are dropped in batches and each
 * one is handed to the listener; without a listener nothing is dropped.
 */
package com.plugin;

import android.text.TextUtils;

import java.util.Vector;

/**
 * 负责溢出缓冲区
 */
public final class OverflowStringBuffer {
    /**
     * 堆栈数据的最大值
     */
    private int maxSize = 100;
    /**
     * 栈内数据溢出后，每次需要删除的行数
     */
    private int removeCount = 5;
    /**
     * 溢出监听器
     */
    private OverflowListener listener;
    /**
     * 堆栈的内容
     */
    private Vector<String> items;

    public final synchronized void add(final String s) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        // Re-adding a string already present moves it to the end, so it counts as the newest.
        if (items.contains(s)) {
            items.remove(s);
        }
        // Example with maxSize 100 and removeCount 5: adding a new string to a full list drops the
        // five oldest first, leaving 95, then the add makes 96.
        if (items.size() >= this.maxSize && this.listener != null) {
            for (int i = 0; i < this.removeCount && !items.isEmpty(); ++i) {
                final String remove = items.remove(0);
                this.listener.menoryOverflow(remove);
            }
        }
        items.add(s);
    }

    public OverflowStringBuffer(final OverflowListener overflowListener) {
        this(-1, overflowListener);
    }

    public OverflowStringBuffer(final int maxSize, final OverflowListener listener) {
        this.items = new Vector<String>();
        // Zero or negative keeps the default of 100; the one-argument constructor passes -1 for
        // this.
        if (maxSize > 0) {
            this.maxSize = maxSize;
        }
        this.listener = listener;
    }

    public interface OverflowListener {
        void menoryOverflow(String s);
    }
}
