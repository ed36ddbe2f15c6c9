package cn.norvavio.comb.a;

/**
 * Holds the callback type that CombInnerEventBroadcast takes.
 */
public class a_2 {
    public interface a_3 {
    }
}
