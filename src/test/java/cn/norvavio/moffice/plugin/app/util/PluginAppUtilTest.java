/*
 * Exercises the plugin helpers. The local downloader copies an archive and reports its MD5, which
 * must agree with the other digest helpers as 32 hex digits. The file helpers empty or remove
 * folder trees, and KClassLoader.newInstance must return null whenever it cannot build the object.
 * Content whose MD5 has a leading zero digit makes any digest that drops that zero fail the length
 * and equality checks.
 */
package cn.norvavio.moffice.plugin.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.norvavio.moffice.open.sdk.interf.plugin.PluginConfig;
import cn.norvavio.moffice.plugin.app.parser.KClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class PluginAppUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String md5(byte[] data) throws Exception {
        // BigInteger with signum 1 reads the digest as positive, and %032x pads it back to 32
        // digits, so this reference keeps leading zeros.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** Content whose MD5 starts with a zero digit, so a dropped leading zero shows. */
    private static byte[] leadingZeroContent() throws Exception {
        // The loop has no bound: it stops at the first counter whose digest starts with zero,
        // which is about one string in sixteen.
        for (int i = 0; ; i++) {
            byte[] data = ("plugin archive " + i).getBytes(StandardCharsets.UTF_8);
            if (md5(data).startsWith("0")) {
                return data;
            }
        }
    }

    @Test
    public void localPluginCopyAndDigestsAgree() throws Exception {
        byte[] data = leadingZeroContent();
        File src = tmp.newFile("src.zip");
        Files.write(src.toPath(), data);
        File target = new File(tmp.getRoot(), "cache/dir/PDF.zip");

        PluginConfig.LocalFileDownloader downloader = new PluginConfig.LocalFileDownloader();
        // The third argument is passed as null, and the returned digest is of the copied content.
        String md5 = downloader.download(src.getAbsolutePath(), target.getAbsolutePath(), null);

        assertEquals(md5(data), md5);
        assertEquals(32, md5.length());
        assertTrue(Files.readAllBytes(target.toPath()).length == data.length);
        assertEquals(md5, FileUtil.getMd5(new ByteArrayInputStream(data)));
        assertEquals(md5, FileUtil.transferInputStreamToFile(new ByteArrayInputStream(data), tmp.newFile("t")));
        // The data is plain ASCII, so turning it into a String and back keeps the same bytes and
        // the same digest.
        assertEquals(md5(data), MD5Util.getMD5(new String(data, StandardCharsets.UTF_8)));
        assertTrue(downloader.isUpToDate(src.getAbsolutePath(), target.getAbsolutePath(), md5));
        // The empty input's digest differs from md5, so the copy must be reported as not up to
        // date.
        assertFalse(downloader.isUpToDate(src.getAbsolutePath(), target.getAbsolutePath(), md5(new byte[0])));
        assertNull(FileUtil.getFileMD5(new File(tmp.getRoot(), "missing")));
    }

    @Test
    public void deletesFolderTreesAndEmptiesFolders() throws Exception {
        File dir = tmp.newFolder("plugins");
        new File(dir, "a/b").mkdirs();
        Files.write(new File(dir, "a/b/c.dex").toPath(), new byte[]{1});
        Files.write(new File(dir, "top.txt").toPath(), new byte[]{2});

        // delAllFile removes the contents, nested folders included, but keeps the folder itself.
        assertTrue(FileUtil.delAllFile(dir.getAbsolutePath()));
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);

        new File(dir, "x/y").mkdirs();
        // delFile removes the folder itself, even when it holds only empty subfolders.
        assertTrue(FileUtil.delFile(dir.getAbsolutePath()));
        assertFalse(dir.exists());
    }

    @Test
    public void newInstanceIsNullWhenTheClassCannotBeMade() {
        ClassLoader loader = getClass().getClassLoader();
        // Three failures in turn: a class that does not exist, a class with no constructor for
        // these parameter types, and a constructor that throws, since new File((String) null)
        // throws NullPointerException.
        assertNull(KClassLoader.newInstance(loader, "no.such.ConverterImpl", new Class[]{String.class}, "x"));
        assertNull(KClassLoader.newInstance(loader, "java.lang.StringBuilder", new Class[]{File.class}, new File("x")));
        assertNull(KClassLoader.newInstance(loader, "java.io.File", new Class[]{String.class}, (Object) null));
        Object made = KClassLoader.newInstance(loader, "java.lang.StringBuilder", new Class[]{String.class}, "abc");
        assertNotNull(made);
        assertEquals("abc", made.toString());
    }
}
