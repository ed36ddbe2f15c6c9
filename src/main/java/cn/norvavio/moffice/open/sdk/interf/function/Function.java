/*
 * Maps one value of type T to a result of type R.
 */
package cn.norvavio.moffice.open.sdk.interf.function;

public interface Function<T, R> {

    R apply(T t);
}
