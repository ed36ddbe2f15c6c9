// Stand-in for the plugin download host: the server that serves the document engine's plugin
// archives <type>_international.zip. Here a small HTTP server on 127.0.0.1 (the JDK's
// com.sun.net.httpserver) serves archives built at run time from the engine stand-in's classes
// on the class path, and the app is pointed at it through its own override setting
// download_dex_url in <app's private cache>/wps_lite_flavor/wps_lite_config.temp.
package stubhost;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import cn.norvavio.moffice.open.sdk.Assembly;
import cn.norvavio.moffice.open.sdk.interf.plugin.PluginType;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class PluginDownloadHost {

    /** archive name -> bytes served; a name without bytes answers 404 */
    private static final Map<String, byte[]> ARCHIVES = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static String baseUrl;

    private PluginDownloadHost() {
    }

    /**
     * Starts the host once (later calls reuse it), serves a fresh archive for every plugin type,
     * and writes the override file so that download_dex_url points here. As the user would on a
     * device, it grants the storage permission without which the app does not read that file.
     *
     * @return the base URL, e.g. http://127.0.0.1:PORT/plugins/
     */
    public static synchronized String start(Context context) {
        try {
            if (server == null) {
                HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                s.createContext("/", exchange -> {
                    String path = exchange.getRequestURI().getPath();
                    byte[] body = ARCHIVES.get(path.substring(path.lastIndexOf('/') + 1));
                    if (body == null) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        exchange.sendResponseHeaders(200, body.length);
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(body);
                        }
                    }
                    exchange.close();
                });
                s.start();
                server = s;
                baseUrl = "http://127.0.0.1:" + s.getAddress().getPort() + "/plugins/";
            }
            for (PluginType type : PluginType.values()) {
                if (type != PluginType.NONE) {
                    ARCHIVES.put(name(type), build(type, null));
                }
            }

            Shadows.shadowOf((Application) context.getApplicationContext())
                    .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            File dir = new File(context.getCacheDir(), "wps_lite_flavor");
            dir.mkdirs();
            File file = new File(dir, "wps_lite_config.temp");
            String old = file.isFile() ? CustomAppConfig.readFile(file.getAbsolutePath()) : "";
            JSONObject config = old == null || old.isEmpty() ? new JSONObject() : new JSONObject(old);
            config.put("download_dex_url", baseUrl);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(config.toString().getBytes(StandardCharsets.UTF_8));
            }
            CustomAppConfig.init(context);
            return baseUrl;
        } catch (Exception e) {
            throw new IllegalStateException("plugin download host failed to start", e);
        }
    }

    /** The archive name the installer asks for, e.g. writer_international.zip. */
    public static String name(PluginType type) {
        String url = type.getConcreteUrl("/");
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Serves body under the archive name (null answers 404; any other bytes, e.g. a broken
     * archive, are served as they are).
     */
    public static void serve(String name, byte[] body) {
        if (body == null) {
            ARCHIVES.remove(name);
        } else {
            ARCHIVES.put(name, body);
        }
    }

    /**
     * Builds the plugin archive of a type: one entry classes.dex, a jar of the engine classes that
     * the type's assemblies name (taken from the class path), plus the plugin's BuildConfig. A
     * non-null version adds an entry version.txt, which gives a changed archive.
     */
    public static byte[] build(PluginType type, String version) throws Exception {
        ClassLoader loader = PluginDownloadHost.class.getClassLoader();
        ByteArrayOutputStream dex = new ByteArrayOutputStream();
        try (ZipOutputStream jar = new ZipOutputStream(dex)) {
            Set<String> names = new LinkedHashSet<>();
            for (Assembly assembly : type.getSupportedAssemblies()) {
                for (String className : assembly.getClassNames()) {
                    names.add(className);
                }
            }
            names.add("cn.norvavio.moffice.common.BuildConfig");
            for (String className : names) {
                String entry = className.replace('.', '/') + ".class";
                try (InputStream in = loader.getResourceAsStream(entry)) {
                    if (in != null) {
                        jar.putNextEntry(new ZipEntry(entry));
                        in.transferTo(jar);
                        jar.closeEntry();
                    }
                }
            }
        }
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(dex.toByteArray());
            zip.closeEntry();
            if (version != null) {
                zip.putNextEntry(new ZipEntry("version.txt"));
                zip.write(version.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return archive.toByteArray();
    }
}
