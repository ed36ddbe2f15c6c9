package cn.norvavio.moffice.plugin.app.interf;

/**
 * Receives the local path that a document intent was turned into, or null when it could not be.
 */
public interface IParseDocmentPath {
    void parse(String path);
}
