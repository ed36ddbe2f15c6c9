/*
 * Takes two values and returns nothing; one method, so a lambda fits.
 */
package cn.norvavio.moffice.open.sdk.interf.function;

public interface BiConsumer<T, U> {

    void accept(T t, U u);
}
