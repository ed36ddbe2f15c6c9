/*
 * Maps Priority constants to fixed integers and back: DEFAULT is 0, VERY_LOW is 1 and HIGHEST is
 * 2. The static block fills the EnumMap first and builds the reverse SparseArray from it, so the
 * two tables always agree.
 */
package com.plugin;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.util.EnumMap;

public final class PriorityMapping {
    private static SparseArray<Priority> valueToPriority;
    private static EnumMap<Priority, Integer> priorityToValue;

    static {
        valueToPriority = new SparseArray<>();
        priorityToValue = new EnumMap<>(Priority.class);
        priorityToValue.put(Priority.DEFAULT, 0);
        priorityToValue.put(Priority.VERY_LOW, 1);
        priorityToValue.put(Priority.HIGHEST, 2);
        for (Priority priority : priorityToValue.keySet()) {
            // SparseArray.append accepts keys in any order, so the EnumMap's iteration order does
            // not change the result.
            valueToPriority.append(priorityToValue.get(priority).intValue(), priority);
        }
    }

    public static int toValue(@NonNull Priority priority) {
        Integer value = priorityToValue.get(priority);
        if (value != null) {
            return value.intValue();
        }
        // Reached for any Priority not among the three mapped, and for null, since
        // EnumMap.get(null) returns null.
        throw new IllegalStateException("PriorityMapping is missing known Priority value ".concat(String.valueOf(priority)));
    }

    @NonNull
    public static Priority fromValue(int value) {
        Priority priority = valueToPriority.get(value);
        if (priority != null) {
            return priority;
        }
        // For example fromValue(1) returns VERY_LOW, while fromValue(3) or fromValue(-1) throws.
        throw new IllegalArgumentException("Unknown Priority for value ".concat(String.valueOf(value)));
    }
}
