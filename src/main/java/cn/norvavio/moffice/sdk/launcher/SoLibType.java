package cn.norvavio.moffice.sdk.launcher;

/**
 * The native library ABI of the plugin to load: 32-bit, 64-bit, or both.
 */
public enum SoLibType {
    TYPE_32,
    TYPE_64,
    TYPE_ALL
}
