/*
 * Returns a value of type T on each call and takes no argument.
 */
package cn.norvavio.moffice.open.sdk.interf.function;

public interface Supplier<T> {

    T get();
}
