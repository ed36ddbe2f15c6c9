package cn.norvavio.comb.a;

/**
 * Holds the callback type that CombInnerEventBroadcast takes.
 */
public class CombInnerEvent {
    public interface Callback {
    }
}
