package cn.norvavio.comb.b.a;

/**
 * The data manager that CombInnerEventBroadcast is given.
 */
public interface DataManager {
}
