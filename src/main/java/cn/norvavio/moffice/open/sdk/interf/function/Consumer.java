/*
 * Takes one value and returns nothing; one method, so a lambda fits.
 */
package cn.norvavio.moffice.open.sdk.interf.function;

public interface Consumer<T> {

    void accept(T t);
}
