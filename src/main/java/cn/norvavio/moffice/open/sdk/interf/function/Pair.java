/*
 * Two references fixed at construction and never reassigned; fist() returns the first, and
 * second() returns the second.
 */
package cn.norvavio.moffice.open.sdk.interf.function;

public class Pair<F, S> {

    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F fist() {
        return first;
    }

    public S second() {
        return second;
    }
}
