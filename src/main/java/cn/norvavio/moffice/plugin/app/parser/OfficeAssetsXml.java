/*
 * Reads which file suffixes each document type accepts, then answers whether a path's extension
 * belongs to a given type. The constructor parses the asset once into mSuffixes, keyed by element
 * name, and each public check passes a fixed type name to isSupported. After dispose, every check
 * returns false.
 */
package cn.norvavio.moffice.plugin.app.parser;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The file suffixes that each document type supports, read from the asset office_file_types.xml:
 * one element per type, holding its suffixes separated by spaces.
 */
public class OfficeAssetsXml {
    private static final String ASSET_NAME = "office_file_types.xml";

    /**
     * Element name to its lower-cased suffixes; null after dispose.
     */
    private Map<String, Set<String>> mSuffixes = new HashMap<String, Set<String>>();

    public OfficeAssetsXml(Context context) {
        InputStream in = null;
        try {
            in = context.getAssets().open(ASSET_NAME);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "utf-8");
            String type = null;
            // START_TAG sets type and END_TAG clears it, so text counts only between them:
            // "<writer>doc DOCX</writer>" maps "writer" to {doc, docx}.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    type = parser.getName();
                } else if (event == XmlPullParser.TEXT && type != null) {
                    Set<String> suffixes = new HashSet<String>();
                    // Runs of whitespace, line breaks included, separate the suffixes; trimming
                    // first avoids an empty leading entry.
                    for (String suffix : parser.getText().trim().split("\\s+")) {
                        suffixes.add(suffix.toLowerCase(Locale.ROOT));
                    }
                    mSuffixes.put(type, suffixes);
                } else if (event == XmlPullParser.END_TAG) {
                    type = null;
                }
            }
        } catch (Exception e) {
            // No asset: no type is supported, and callers fall back to their default type.
        } finally {
            // Closes the asset whether or not parsing failed.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    private boolean isSupported(String type, String filePath) {
        Set<String> suffixes = mSuffixes == null ? null : mSuffixes.get(type);
        // Takes the suffix after the last dot and lower-cases it, so "/sdcard/Report.DOCX" checks
        // "docx"; a path without a dot, or a type absent from the asset, gives false.
        int dot = filePath.lastIndexOf('.');
        if (suffixes == null || dot < 0) {
            return false;
        }
        return suffixes.contains(filePath.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    public boolean isCompSupportedFileTypes(String filePath) {
        return isSupported("compatible", filePath);
    }

    public boolean isWriterSupportedFileType(String filePath) {
        return isSupported("writer", filePath);
    }

    public boolean isSpreadsheetSupportedFileTypes(String filePath) {
        return isSupported("spreadsheet", filePath);
    }

    public boolean isPresentationSupportedFileTypes(String filePath) {
        return isSupported("presentation", filePath);
    }

    public boolean isPDFSupportedFileTypes(String filePath) {
        return isSupported("pdf", filePath);
    }

    public void dispose() {
        mSuffixes = null;
    }
}
