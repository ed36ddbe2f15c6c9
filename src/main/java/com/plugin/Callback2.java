/*
 * Declares a single action with no argument and no result, run through execute.
 */
package com.plugin;

public interface Callback2 {
    void execute();
}
