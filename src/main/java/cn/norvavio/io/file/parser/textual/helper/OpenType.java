package cn.norvavio.io.file.parser.textual.helper;

/**
 * What a document of a compatible suffix holds: a text document, a web page or a spreadsheet.
 */
public enum OpenType {
    WORD, WEB, ET
}
