/*
 * Chains several enumerations into one, yielding every element of each source in array order and
 * skipping null or exhausted entries. Both hasMoreElements and nextElement first move the shared
 * index past empty sources.
 */
package com.plugin;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class CompoundEnumeration<E> implements Enumeration<E> {
    private int currentIndex = 0;
    private final Enumeration<E>[] enumerations;

    public CompoundEnumeration(Enumeration<E>[] enumerations) {
        this.enumerations = enumerations;
    }

    /**
     * currentIndex only moves forward, so a source that was passed over while empty is never
     * revisited, even if it gains elements later.
     */
    private boolean skipEmptyEnumerations() {
        while (currentIndex < enumerations.length) {
            if (enumerations[currentIndex] != null && enumerations[currentIndex].hasMoreElements()) {
                return true;
            }
            currentIndex++;
        }
        return false;
    }

    @Override
    public final boolean hasMoreElements() {
        return skipEmptyEnumerations();
    }

    @Override
    public final E nextElement() {
        if (skipEmptyEnumerations()) {
            return enumerations[currentIndex].nextElement();
        }
        throw new NoSuchElementException();
    }

}
