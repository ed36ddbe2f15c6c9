package com.plugin;

/**
 * The priorities that PriorityMapping stores as integers.
 */
public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
