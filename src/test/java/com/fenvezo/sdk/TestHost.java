package com.fenvezo.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the Android host and the ad service do for the tests: runs stubs/adserver/server.py, the
 * ad-service stand-in, on 127.0.0.1:80 (stubs/hosts points the SDK's hosts there) and keeps the
 * lines it prints, one per request it saw; makes host activities and the device's network state.
 */
public final class TestHost {
    public static final File ROOT = new File(System.getProperty("user.dir"));
    /** The inventory and files folder the tests write their inputs into. */
    public static final File INVENTORY = new File(ROOT, "target/adserver/inventory.json");
    public static final File FILES = new File(ROOT, "target/adserver/files");

    private static final List<String> lines = new ArrayList<String>();
    private static Process process;
    private static String started = "";

    public static synchronized void start(File inventory, File files) throws Exception {
        String args = inventory + "|" + files;
        if (process != null && process.isAlive() && started.equals(args)) {
            return;
        }
        stop();
        files.mkdirs();
        process = new ProcessBuilder("python3", new File(ROOT, "stubs/adserver/server.py").getPath(),
                "--inventory", inventory.getPath(), "--files", files.getPath())
                .redirectErrorStream(true).start();
        started = args;
        final Process own = process;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(own.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("[adserver] " + line);
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(own::destroy));
        long end = System.currentTimeMillis() + 10000;
        while (requestsContaining("listening").isEmpty()) {
            if (!own.isAlive() || System.currentTimeMillis() > end) {
                fail("the ad-service stand-in did not start: " + lines);
            }
            Thread.sleep(50);
        }
    }

    /** Starts the stand-in on the tests' own inventory, written as the given JSON. */
    public static void serve(String inventoryJson) throws Exception {
        INVENTORY.getParentFile().mkdirs();
        Files.write(INVENTORY.toPath(), inventoryJson.getBytes(StandardCharsets.UTF_8));
        start(INVENTORY, FILES);
        synchronized (lines) {
            lines.clear();
        }
    }

    /** Writes a PNG picture of the given size that the stand-in serves as /name. */
    public static String image(String name, int width, int height) throws Exception {
        FILES.mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", new File(FILES, name));
        return "http://media.adserver.example/" + name;
    }

    /** Packages an apk of the given package and version with Debian's aapt; the stand-in serves it as /name. */
    public static String apk(String name, String packageName, int versionCode) throws Exception {
        File manifest = new File(ROOT, "target/adserver/" + packageName + "/AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>").getBytes(StandardCharsets.UTF_8));
        FILES.mkdirs();
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", new File(FILES, name).getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) {
            fail("aapt could not package " + name);
        }
        return "http://media.adserver.example/" + name;
    }

    /** Stops or resumes the stand-in's process, as a network that stalls and comes back. */
    public static void stall(boolean stalled) throws Exception {
        new ProcessBuilder("kill", stalled ? "-STOP" : "-CONT", String.valueOf(process.pid())).start().waitFor();
    }

    /** A host app's Activity whose user has granted the phone-state permission the SDK reads. */
    public static Activity hostActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return activity;
    }

    /** The device's networks, named as a device names them: wifi connected or mobile data only. */
    public static void network(Context context, boolean wifi) {
        ShadowConnectivityManager manager = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo mobile = networkInfo(ConnectivityManager.TYPE_MOBILE, "MOBILE", !wifi);
        NetworkInfo wlan = networkInfo(ConnectivityManager.TYPE_WIFI, "WIFI", wifi);
        manager.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        manager.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wlan);
        manager.setActiveNetworkInfo(wifi ? wlan : mobile);
    }

    private static NetworkInfo networkInfo(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException ignored) {
            }
            process = null;
        }
    }

    public static List<String> requestsContaining(String text) {
        List<String> found = new ArrayList<String>();
        synchronized (lines) {
            for (String line : lines) {
                if (line.contains(text)) {
                    found.add(line);
                }
            }
        }
        return found;
    }

    /**
     * Runs the main looper, its clock moving 50 ms a step, while background threads talk to the
     * stand-in, until the condition holds; fails after ten seconds.
     */
    public static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
