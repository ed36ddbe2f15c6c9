/*
 * Tests installing the Writer plugin through the manager from PluginManagers: over HTTP from the
 * local download host, from a local folder, and from the app's assets. setUp clears the statistics
 * interceptor, starts the host and uninstalls Writer, so each test begins with nothing installed.
 * install builds a config from an optional bundle, hands it to the manager, waits on the returned
 * future, then idles the main looper so callbacks posted there are recorded. Results are checked
 * through the returned PluginInstance, the lists filled by the callbacks, and whether the Writer
 * class loader can load its first class name.
 */
package com.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import cn.norvavio.moffice.common.statistics.KStatAgentUtil;
import cn.norvavio.moffice.open.sdk.Assembly;
import cn.norvavio.moffice.open.sdk.interf.DownloadException;
import cn.norvavio.moffice.open.sdk.interf.function.BiConsumer;
import cn.norvavio.moffice.open.sdk.interf.function.Consumer;
import cn.norvavio.moffice.open.sdk.interf.plugin.IPlugin;
import cn.norvavio.moffice.open.sdk.interf.plugin.IPluginManager;
import cn.norvavio.moffice.open.sdk.interf.plugin.PluginConfig;
import cn.norvavio.moffice.open.sdk.interf.plugin.PluginType;
import cn.norvavio.moffice.plugin.app.util.FileUtil;
import cn.norvavio.moffice.plugin.dex.inject.loader.PluginManagers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stubhost.PluginDownloadHost;

/**
 * The plugin installer as the document screens drive it: a config built from the app's plugin
 * options for the Writer assembly, handed to PluginManager.install.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginInstallTest {

    /**
     * This is the file name the host serves the Writer archive under, and also the name the
     * local-folder test writes the archive as.
     */
    private static final String ARCHIVE = PluginDownloadHost.name(PluginType.WRITER);

    /**
     * These lists are filled by the callbacks and read by the test; the callbacks may run on
     * threads other than the test's.
     */
    private final List<Float> progress = new CopyOnWriteArrayList<>();
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private final List<IPlugin> loaded = new CopyOnWriteArrayList<>();
    // held here: a config keeps its callbacks only weakly
    private final BiConsumer<IPlugin, Float> onProgress = (plugin, value) -> progress.add(value);
    private final BiConsumer<IPlugin, Throwable> onError = (plugin, error) -> errors.add(error);
    private final Consumer<IPlugin> onSuccess = loaded::add;

    private Application app;
    private IPluginManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // statistics as before the app starts them: an earlier test's handler outlives its app
        KStatAgentUtil.setInterceptor(null);
        PluginDownloadHost.start(app);
        manager = PluginManagers.manager(app);
        manager.uninstall(PluginType.WRITER, true);
    }

    /**
     * The lists are cleared first, so each call's assertions see only the callbacks of that
     * install.
     */
    private PluginInstance install(Bundle bundle) throws Exception {
        progress.clear();
        errors.clear();
        loaded.clear();
        PluginConfig.Builder builder = PluginManagers.getPluginConfigBuilder(app, bundle);
        // The plugin type is taken from the built config's packaging type for Assembly.Writer, not
        // fixed in the test.
        builder.setType(builder.packagingType().getPluginType(Assembly.Writer));
        PluginConfig config = builder.setProgressCallback(onProgress).setErrorCallback(onError)
                .setSuccessCallback(onSuccess).build();
        // A hang fails the test after 60 seconds with a TimeoutException. The failure tests expect
        // a null result here rather than an exception.
        IPlugin plugin = manager.install(config).get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return (PluginInstance) plugin;
    }

    /**
     * Loading the first of Writer's class names throws if the installed dex does not provide it,
     * failing the test.
     */
    private static void assertLoadsWriterView() throws Exception {
        ClassLoader loader = Assembly.Writer.getClassLoader(null);
        assertNotNull(loader);
        assertNotNull(loader.loadClass(Assembly.Writer.getClassNames()[0]));
    }

    @Test
    public void installsOverHttpThenReusesTheInstalledPlugin() throws Exception {
        // an archive whose MD5 starts with 0, which a digest printed without leading zeros misses
        byte[] archive;
        // Builds archives tagged v0, v1 and so on until one's MD5 hex starts with "0". That
        // happens on average about once in sixteen tries.
        int i = 0;
        do {
            archive = PluginDownloadHost.build(PluginType.WRITER, "v" + i++);
        } while (!FileUtil.getMd5(new ByteArrayInputStream(archive)).startsWith("0"));
        PluginDownloadHost.serve(ARCHIVE, archive);

        PluginInstance plugin = install(null);
        assertNotNull(plugin);
        assertEquals(List.of(plugin), loaded);
        assertFalse(progress.isEmpty());
        assertTrue(new File(plugin.installPath, "classes.dex").isFile());
        assertLoadsWriterView();

        // The second install must return the same instance and fire the success callback again,
        // with no progress events, which means no download.
        PluginInstance again = install(null);
        assertSame(plugin, again);
        assertEquals(List.of(plugin), loaded);
        assertTrue("no download", progress.isEmpty());
        assertLoadsWriterView();
    }

    @Test
    public void changedArchiveOnTheHostIsTakenAtTheUpdateCheck() throws Exception {
        // The first install takes whatever archive the host serves before serve is called.
        install(null);
        PluginDownloadHost.serve(ARCHIVE, PluginDownloadHost.build(PluginType.WRITER, "v2"));
        // the full check queued behind the first install asks for a full check now
        PluginInstance plugin = install(null);
        assertFalse(progress.isEmpty());
        File version = new File(plugin.installPath, "version.txt");
        // version.txt in the install holds the tag passed to build, so "v2" shows the new archive
        // was unpacked.
        assertEquals("v2", new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8));
        assertEquals(List.of(plugin), loaded);
    }

    @Test
    public void damagedInstalledFileIsDownloadedAgain() throws Exception {
        PluginInstance plugin = install(null);
        File dex = new File(plugin.installPath, "classes.dex");
        String md5 = FileUtil.getFileMD5(dex);
        // The file is made writable first so the overwrite does not fail if the install left it
        // read-only. Reinstalling must then restore the original MD5.
        dex.setWritable(true);
        Files.write(dex.toPath(), "damaged".getBytes(StandardCharsets.UTF_8));

        plugin = install(null);
        assertNotNull(plugin);
        assertFalse(progress.isEmpty());
        assertEquals(md5, FileUtil.getFileMD5(dex));
        assertLoadsWriterView();
    }

    @Test
    public void failedDownloadOrBrokenArchiveEndsInTheErrorCallback() throws Exception {
        // Serving null makes the host answer 404, which must give exactly one error, a
        // DownloadException, and no success callback.
        PluginDownloadHost.serve(ARCHIVE, null);
        assertNull(install(null));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0) instanceof DownloadException);
        assertTrue(loaded.isEmpty());

        PluginDownloadHost.serve(ARCHIVE, "not a zip".getBytes(StandardCharsets.UTF_8));
        assertNull(install(null));
        // The list was cleared by install, so this counts only the broken-archive error.
        // Afterwards Writer must be neither loaded nor given a class loader.
        assertEquals(1, errors.size());
        assertTrue(loaded.isEmpty());
        assertFalse(manager.isPluginLoad(PluginType.WRITER));
        assertNull(Assembly.Writer.getClassLoader(null));
    }

    @Test
    public void installsFromALocalFolderAndFromAssets() throws Exception {
        File folder = Files.createTempDirectory("plugins").toFile();
        Files.write(new File(folder, ARCHIVE).toPath(), PluginDownloadHost.build(PluginType.WRITER, null));
        Bundle bundle = new Bundle();
        // This bundle key points the installer at a folder, and the plugin's url is then the full
        // path of the archive in it.
        bundle.putString("WPS_LOAD_DEX_CUSTOM_PATH", folder.getAbsolutePath());

        PluginInstance plugin = install(bundle);
        assertNotNull(plugin);
        assertEquals(new File(folder, ARCHIVE).getAbsolutePath(), plugin.url);
        assertTrue(new File(plugin.installPath, "classes.dex").isFile());
        assertLoadsWriterView();

        // the archive that the build puts into the app's assets
        manager.uninstall(PluginType.WRITER, true);
        bundle.putString("WPS_LOAD_DEX_CUSTOM_PATH", "assets/wps_lite/dex/");
        plugin = install(bundle);
        assertNotNull(plugin);
        // For assets, the url is the given prefix joined directly with the archive name.
        assertEquals("assets/wps_lite/dex/" + ARCHIVE, plugin.url);
        assertLoadsWriterView();
    }
}
