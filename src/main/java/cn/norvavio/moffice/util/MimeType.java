/*
 * Groups file extensions into four fixed sets, each tied to a top-level MIME type. Each subclass
 * passes its type to the base constructor and then fills mSet in its own constructor. contains
 * tests an exact, case-sensitive extension, so callers such as MIMETypeInflate lower-case
 * extensions first. getMimeType joins the stored top-level type with a given subtype, e.g.
 * Image.getMimeType("png") gives "image/png".
 */
package cn.norvavio.moffice.util;

import java.util.HashSet;
import java.util.Set;

public class MimeType {

    public static final MimeType Audio = new Audio();
    public static final MimeType Video = new Video();
    public static final MimeType Archive = new Archive();
    public static final MimeType Image = new Image();
    /**
     * A per-instance set filled by each subclass constructor, so the four instances do not share
     * entries.
     */
    protected Set<String> mSet = new HashSet<String>();
    private String mType;

    MimeType(String type) {
        this.mType = type;
    }

    public boolean contains(String key) {
        return mSet.contains(key);
    }

    /**
     * Does not check that the subtype is in mSet; e.g. Archive.getMimeType("zip") gives
     * "application/zip".
     */
    public String getMimeType(String type) {
        return mType + "/" + type;
    }

    static class Image extends MimeType {

        Image() {
            super("image");
            mSet.add("jpg");
            mSet.add("gif");
            mSet.add("png");
            mSet.add("jpeg");
            mSet.add("bmp");
            mSet.add("webp");
            mSet.add("tif");
            mSet.add("tga");
            mSet.add("ico");
            mSet.add("heic");
            mSet.add("heif");
        }
    }

    /**
     * Stored under "application"; MIMETypeInflate.getMIMEType builds "application/" plus the
     * extension itself rather than calling getMimeType.
     */
    static class Archive extends MimeType {

        Archive () {
            super("application");
            mSet.add("rar");
            mSet.add("z");
            mSet.add("7z");
        }
    }

    static class Video extends MimeType {
        Video() {
            super("video");
            mSet.add("mp4");
            mSet.add("avi");
            mSet.add("mpg");
            mSet.add("mov");
            mSet.add("swf");
            mSet.add("3gp");
            mSet.add("flv");
            mSet.add("wmv");
            mSet.add("vob");
            mSet.add("rmvb");
            mSet.add("rm");
            mSet.add("mkv");
        }
    }

    static class Audio extends MimeType {
        Audio() {
            super("audio");
            mSet.add("wav");
            mSet.add("mp3");
            mSet.add("wma");
            mSet.add("amr");
            mSet.add("aac");
            mSet.add("flac");
            mSet.add("mid");
            mSet.add("mp2");
            mSet.add("ac3");
            mSet.add("ogg");
            mSet.add("ape");
            mSet.add("m4a");
        }
    }
}
