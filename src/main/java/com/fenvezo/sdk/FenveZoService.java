/*
 * Downloads files for ad requests, resumes interrupted transfers with HTTP Range requests,
 * installs or launches downloaded APKs, and sends tracking GET requests at the download, install
 * and activation stages. onStartCommand records each request in synchronized maps and hands it to
 * startDownload, which runs the whole transfer on its own worker thread. Per-request state lives
 * in maps keyed by the download URL, while videoUrls is keyed by the caller's old URL and the
 * install maps by package name. Lengths, breakpoints, file paths, APK info and a per-request busy
 * flag persist through StorageHelper and SdkPrefs. Two broadcast receivers react to Wi-Fi
 * regaining connectivity (replaying pending requests as CMD_AGAIN) and to package installs (firing
 * install trackers and deleting the APK).
 */
package com.fenvezo.sdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.widget.Toast;

import com.fenvezo.sdk.util.AdLog;
import com.fenvezo.sdk.util.AdRequestBuilder;
import com.fenvezo.sdk.util.AdUtil;
import com.fenvezo.sdk.util.SdkPrefs;
import com.fenvezo.sdk.util.StorageHelper;
import com.fenvezo.sdk.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FenveZoService extends Service {

    @Override
    public void onCreate() {
        // The starting value is true only when a network is connected and it is Wi-Fi;
        // ConnectivityReceiver acts only on a change from false to true.
        if (AdUtil.isNetworkConnected(this) && AdRequestBuilder.isWifiConnected(this)) {
            networkAvailable = true;
        } else {
            networkAvailable = false;
        }

        // Each map is wrapped as synchronized because the main thread, the receivers and several
        // worker threads all read and write them. videoUrls maps old URL to download URL, and an
        // entry means the request is still pending.
        videoUrls = Collections.synchronizedMap(new HashMap<String, String>());
        downloading = Collections.synchronizedMap(new HashMap<String, Boolean>());
        downloadProgress = Collections.synchronizedMap(new HashMap<String, Long>());

        // apkFlags picks the cache directory and decides whether a completed download gets
        // installed; fileNames holds the derived local name.
        apkFlags = Collections.synchronizedMap(new HashMap<String, Boolean>());
        fileNames = Collections.synchronizedMap(new HashMap<String, String>());

        // These three are filled only when an APK install starts. The first two are keyed by
        // package name so that PackageChangeReceiver can find the file and download URL from the
        // broadcast alone.
        downloadedFiles = Collections.synchronizedMap(new HashMap<String, File>());
        packageUrls = Collections.synchronizedMap(new HashMap<String, String>());
        installing = Collections.synchronizedMap(new HashMap<String, Boolean>());

        // Tracking URL lists from the download_ms extra, keyed by download URL; each notify method
        // removes its list after firing it once.
        downloadMonitors = Collections.synchronizedMap(new HashMap<String, JSONArray>());
        installMonitors = Collections.synchronizedMap(new HashMap<String, JSONArray>());
        activeMonitors = Collections.synchronizedMap(new HashMap<String, JSONArray>());

        // The receivers are static, so they are registered only while the fields are null;
        // onDestroy nulls them again so the next onCreate registers fresh ones.
        if (netReceiver == null) {
            netReceiver = new FenveZoService.ConnectivityReceiver();
            IntentFilter netFilter = new IntentFilter();
            netFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(netReceiver, netFilter);
        }

        if (installReceiver == null) {
            installReceiver = new PackageChangeReceiver();
            IntentFilter packageFilter = new IntentFilter();
            packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package broadcasts carry a package: URI as their data, so without this scheme the
            // filter would match none of them.
            packageFilter.addDataScheme("package");
            registerReceiver(installReceiver, packageFilter);
        }
    }

    /**
     * Exceptions such as unregistering a receiver that is not registered are only printed, so
     * onDestroy always reaches super.onDestroy.
     */
    private void unregisterReceivers() {
        try {
            if (netReceiver != null) {
                unregisterReceiver(netReceiver);
                netReceiver = null;
            }
            if (installReceiver != null) {
                unregisterReceiver(installReceiver);
                installReceiver = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started with startService; binding returns no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which a sticky restart can deliver, and an intent without CMD are both
        // ignored.
        if (intent != null && intent.hasExtra("CMD")) {
            String videoUrl = "";
            String oldUrl = "";
            // Commands other than the two constants fall through to the final return without doing
            // anything.
            switch (intent.getStringExtra("CMD")) {
                case CMD_NEW:
                    // Both URLs are required; the old URL identifies the request and the video URL
                    // is what is actually fetched.
                    if (!intent.hasExtra("video_url") || !intent.hasExtra("old_url")) {
                        return super.onStartCommand(intent, START_STICKY, startId);
                    }
                    videoUrl = intent.getStringExtra("video_url");
                    oldUrl = intent.getStringExtra("old_url");
                    String fileUrlName ="";
                    // A second CMD_NEW for an old URL that is still pending only shows a toast, so
                    // the same request is never started twice from here.
                    if (videoUrls.containsKey(oldUrl)) {
                        ToastUtil.showToast(this, "正在下载中",Toast.LENGTH_SHORT);
                        return super.onStartCommand(intent, START_STICKY, startId);
                    }
                    videoUrls.put(oldUrl, videoUrl);
                    // The local name is the MD5 of the download URL, with ".apk" appended only
                    // when the isApk extra is true.
                    if (intent.hasExtra("isApk") && intent.getBooleanExtra("isApk", false)) {
                        apkFlags.put(videoUrl, true);
                        fileUrlName = StorageHelper.md5(videoUrl) + ".apk";
                    } else {
                        apkFlags.put(videoUrl, false);
                        fileUrlName = StorageHelper.md5(videoUrl);
                    }
                    fileNames.put(videoUrl, fileUrlName);
                    // An empty download URL leaves the bookkeeping entries in place but starts no
                    // transfer and parses no trackers.
                    if (AdUtil.isNotEmpty(videoUrl)) {
                        downloadProgress.put(videoUrl, 0L);
                        // Progress starts at 0 so readers see an entry as soon as the request is
                        // accepted, before the worker thread runs.
                        startDownload(getApplicationContext(), videoUrl, oldUrl);

                        try {
                            if (intent.hasExtra("download_ms")) {
                                String monitors = intent.getStringExtra("download_ms");
                                // download_ms is a JSON object with optional download, install and
                                // active arrays; optJSONArray stores null for a missing key.
                                // Malformed JSON is only logged and does not stop the download
                                // already started.
                                JSONObject downloadMS = new JSONObject(monitors);
                                JSONArray downloadArray = downloadMS.optJSONArray("download");
                                JSONArray installArray = downloadMS.optJSONArray("install");
                                JSONArray activeArray = downloadMS.optJSONArray("active");
                                downloadMonitors.put(videoUrl, downloadArray);
                                AdLog.debug("array:  " + downloadArray);
                                installMonitors.put(videoUrl, installArray);
                                activeMonitors.put(videoUrl, activeArray);
                            }
                        } catch (Exception e) {
                            AdLog.error(e);
                        }
                    }
                    flags = START_STICKY;
                    break;
                // A retry reuses the maps filled by the earlier CMD_NEW and skips the duplicate
                // check, which is how ConnectivityReceiver resumes pending downloads.
                case CMD_AGAIN:
                    if (!intent.hasExtra("video_url") || !intent.hasExtra("old_url")) {
                        return super.onStartCommand(intent, START_STICKY, startId);
                    }
                    videoUrl = intent.getStringExtra("video_url");
                    oldUrl = intent.getStringExtra("old_url");
                    startDownload(getApplicationContext(), videoUrl, oldUrl);
                    break;
            }
        } else {
            return super.onStartCommand(intent, START_STICKY, startId);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Drops the per-request bookkeeping so the old URL can be requested again; trackers,
     * downloading and installing are left to the callers.
     */
    final void clearDownloadState(String videoUrl, String oldUrl) {
        if (apkFlags.containsKey(videoUrl)) {
            apkFlags.remove(videoUrl);
        }
        if (fileNames.containsKey(videoUrl)) {
            fileNames.remove(videoUrl);
        }
        if (downloadProgress.containsKey(videoUrl)) {
            downloadProgress.remove(videoUrl);
        }
        if (videoUrls.containsKey(oldUrl)) {
            videoUrls.remove(oldUrl);
        }
    }

    /**
     * Removes the three tracker lists only when all three are present, so a request stored without
     * one list keeps the other two.
     */
    final void clearMonitors(String videoUrl) {
        if (downloadMonitors.containsKey(videoUrl) && installMonitors.containsKey(videoUrl) && activeMonitors.containsKey(videoUrl)) {
            downloadMonitors.remove(videoUrl);
            installMonitors.remove(videoUrl);
            activeMonitors.remove(videoUrl);
        }
    }

    /**
     * Sends one GET per URL in the download list on a background thread, decoding each through
     * AdUtil.decodeUrl first. The thread holds its own reference to the array, so removing the map
     * entry right after start does not affect the loop and the list fires at most once.
     */
    final void notifyDownloaded(final String videoUrl) {
        AdLog.debug("doDownloadedMonitor:  " + videoUrl);
        if (downloadMonitors != null && !downloadMonitors.containsKey(videoUrl)) {
            AdLog.debug("download_ms  not contain key!!!");
            return;
        }
        final JSONArray urls = downloadMonitors.get(videoUrl);
        // A key stored with a null value, which a missing download array produces, ends here
        // without removing the entry.
        if (urls == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; urls.length() > 0 && i < urls.length(); i++) {
                    try {
                        String monitor_url = AdUtil.decodeUrl(urls.get(i).toString());
                        AdLog.debug("doDownloadedMonitor---------monitor_url:  " + monitor_url);
                        AdUtil.httpGet(FenveZoService.this, monitor_url);
                    } catch (JSONException e) {
                        AdLog.error(e);
                    }
                }
            }
        }).start();
        downloadMonitors.remove(videoUrl);
    }

    /**
     * Same pattern as notifyDownloaded for the install list; it is reached only from
     * deleteDownloadedApk when a package broadcast names a package this service installed.
     */
    private void notifyInstalled(final String videoUrl) {
        AdLog.debug("doInstalledMonitor:  " + videoUrl);
        if (installMonitors != null && !installMonitors.containsKey(videoUrl)) {
            return;
        }
        final JSONArray urls = installMonitors.get(videoUrl);
        if (urls == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; urls.length() > 0 && i < urls.length(); i++) {
                    try {
                        String monitor_url = AdUtil.decodeUrl(urls.get(i).toString());
                        AdLog.debug("doInstalledMonitor---------monitor_url:  " + monitor_url);
                        AdUtil.httpGet(FenveZoService.this, monitor_url);
                    } catch (JSONException e) {
                        AdLog.error(e);
                    }
                }
            }
        }).start();
        installMonitors.remove(videoUrl);
    }

    /**
     * Same pattern for the active list; it runs after the service launches an app that is already
     * installed or already up to date.
     */
    final void notifyActivated(final String videoUrl) {
        AdLog.debug("doActivedMonitor:  " + videoUrl);
        if (activeMonitors != null && !activeMonitors.containsKey(videoUrl)) {
            return;
        }
        final JSONArray urls = activeMonitors.get(videoUrl);
        if (urls == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; urls.length() > 0 && i < urls.length(); i++) {
                    try {
                        String monitor_url = AdUtil.decodeUrl(urls.get(i).toString());
                        AdLog.debug("doActivedMonitor---------monitor_url:  " + monitor_url);
                        AdUtil.httpGet(FenveZoService.this, monitor_url);
                    } catch (JSONException e) {
                        AdLog.error(e);
                    }
                }
            }
        }).start();
        activeMonitors.remove(videoUrl);
    }

    /**
     * 开始下载任务
     */
    private void startDownload(final Context ctx, final String url, final String oldUrl) {
        // Every early stop throws a RuntimeException on purpose, so the catch block does the
        // common cleanup and the finally block always releases streams and clears the persistent
        // busy flag. The order of checks matters: reachability, busy flag, redirect resolution,
        // already-downloaded APK, Wi-Fi, length, file, ranged transfer, then completion.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                RandomAccessFile savedFile = null;
                HttpURLConnection urlConnection = null;
                // The completion flag is stored under the MD5 of the old URL, while lengths,
                // breakpoints and paths use the resolved location.
                String old_Md5 = AdUtil.md5(oldUrl);
                long total_length = 0L;
                File file = null;
                long total_progress = 0;
                // key stays empty until the redirect is resolved, and the catch block saves the
                // breakpoint under whatever key holds at that moment.
                String key= "";
                try {

                    // 网络不可用时提示并放弃本次下载
                    if (!AdUtil.pingBaidu()) {
                        ToastUtil.showToast(FenveZoService.this, "网络异常,下载失败",Toast.LENGTH_SHORT);
                        clearDownloadState(url, oldUrl);
                        clearMonitors(url);
                        throw new RuntimeException("download failed!!");
                    }

                    // The persistent busy flag for this old URL blocks a second worker for the
                    // same request, even from a different service instance.
                    if (StorageHelper.isDowning(ctx, oldUrl)) {
                        ToastUtil.showToast(FenveZoService.this, "正在下载中",Toast.LENGTH_SHORT);
                        clearDownloadState(url, oldUrl);
                        clearMonitors(url);
                        throw new RuntimeException("downing!!");
                    }

                    // 正常下载流程
                    StorageHelper.setDowning(ctx, oldUrl, 1);

                    // This first connection serves only to read a redirect target, so it uses a
                    // short 3-second connect timeout.
                    URL url_temp = new URL(url);
                    urlConnection = (HttpURLConnection) url_temp.openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.setConnectTimeout(3 * 1000);
                    urlConnection.setRequestMethod("GET");
                    // HttpURLConnection对象自动执行HTTP重定向（响应码是3xx的），此处我们将"重定向自动处理"设置为关闭
                    urlConnection.setInstanceFollowRedirects(false);

                    //获取301/302重定向
                    String location = "";
                    try {
                        // Reading a header makes the connection send the request; with automatic
                        // redirects off, a 3xx response exposes its Location, and any other
                        // response gives null.
                        location = urlConnection.getHeaderField("Location");
                    } catch (Exception ex) {
                        AdLog.warn(ex);
                        location = url;
                    }

                    // With no redirect, the original URL serves as the location for every later
                    // step and key.
                    if (!AdUtil.isNotEmpty(location)) {
                        location = url;
                    }
                    key = location;
                    // true means no install is running for this location; the install threads set
                    // false while installApk runs and remove the entry afterwards.
                    if (!installing.containsKey(location)) {
                        installing.put(location, true);
                    }
                    // A saved APK path under the MD5 of the location means an earlier download of
                    // the same file completed.
                    if (AdUtil.isNotEmpty(SdkPrefs.getApkPath(ctx, StorageHelper.md5(location)))) {
                        AdLog.debug("apk has downloaded!!");
                        // 已下载
                        if (installing.containsKey(location) && !installing.get(location)) {
                            ToastUtil.showToast(FenveZoService.this, "正在下载中",Toast.LENGTH_SHORT);
                            clearDownloadState(url, oldUrl);
                            clearMonitors(url);
                            throw new RuntimeException("apk install ing!!");
                        }

                        final String apkPath = SdkPrefs.getApkPath(ctx, StorageHelper.md5(location));
                        final File installFile = new File(apkPath);
                        boolean fileExist = false;
                        // When the saved file is still on disk, it is either installed again (when
                        // AdUtil.isApkUpdateNeeded says so) or its app is launched; both paths end
                        // the request at the throw below without downloading.
                        if (installFile.exists() && installFile.isFile()) {
                            AdLog.debug("apkfile exists,and is file!!!");
                            fileExist = true;
                            if (AdUtil.isApkUpdateNeeded(ctx, apkPath)) {
                                AdLog.debug("need install this downloaded apk file!");
                                final String finalLocation = location;
                                final String finalUrl = url;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The package-name entries let PackageChangeReceiver fire
                                        // install trackers and delete this file once the system
                                        // reports the install.
                                        installing.put(finalLocation, false);
                                        downloadedFiles.put(AdUtil.getApkPackageName(ctx, apkPath), installFile);
                                        packageUrls.put(AdUtil.getApkPackageName(ctx, apkPath), finalUrl);
                                        AdUtil.installApk(FenveZoService.this, installFile);
                                        installing.remove(finalLocation);
                                    }
                                }).start();
                            } else {
                                try {
                                    String package_name = AdUtil.getApkPackageName(ctx, apkPath);
                                    AdLog.debug("deeplink----start launch activity package name is:  " + package_name);
                                    Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(package_name);
                                    // NEW_TASK is needed because a service context has no activity
                                    // task to start into.
                                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    ctx.startActivity(launchIntent);
                                    notifyActivated(url);
                                } catch (Exception ex) {
                                    AdLog.error(ex);
                                }
                            }

                        }
                        if (fileExist) {
                            clearDownloadState(url, oldUrl);
                            clearMonitors(url);
                            if (null != file && file.exists()) {
                                boolean isDeleted = file.delete();
                                AdLog.debug("delete unAvailable apk file 0 kb:  " + isDeleted);
                            }
                            throw new RuntimeException("apk file has downloaded!!");
                        }

                        // The file was deleted but the stored record remains. If the installed
                        // version code equals the stored one (for example "12" stored and 12
                        // installed), the app is launched; any other case, 11 installed for
                        // instance, falls through to a fresh download.
                        if (!installFile.exists()) {
                            String pkgName = SdkPrefs.getApkPackageName(ctx, StorageHelper.md5(location));
                            String code = SdkPrefs.getApkVersionCode(ctx, StorageHelper.md5(location));
                            int code_int = Integer.valueOf(code);
                            if (AdUtil.isPackageInstalled(ctx, pkgName) && AdUtil.getInstalledVersionCode(ctx, pkgName) == code_int) {
                                //start activity
                                try {
                                    String package_name = SdkPrefs.getApkPackageName(ctx, StorageHelper.md5(location));
                                    AdLog.debug("deeplink----start launch activity package name is:  " + package_name);
                                    Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(package_name);
                                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    ctx.startActivity(launchIntent);
                                    notifyActivated(url);
                                } catch (Exception ex) {
                                    AdLog.error(ex);
                                }
                                clearDownloadState(url, oldUrl);
                                clearMonitors(url);
                                if (null != file && file.exists()) {
                                    boolean isDeleted = file.delete();
                                    AdLog.debug("delete unAvailable apk file 0 kb:  " + isDeleted);
                                }
                                throw new RuntimeException("apk file has installed!!");
                            }
                        }

                    }

                    AdLog.debug("302 location:  " + location);
                    // Wi-Fi is checked only after the shortcut paths, so launching or reinstalling
                    // an existing APK works on any network.
                    if (!AdRequestBuilder.isWifiConnected(ctx)) {
                        ToastUtil.showToast(ctx, "请切换至WIFI模式后下载",Toast.LENGTH_SHORT);
                        clearDownloadState(url, oldUrl);
                        clearMonitors(url);
                        throw new RuntimeException("please invoke WIFI network");
                    }
                    ToastUtil.showToast(FenveZoService.this, "开始下载应用",Toast.LENGTH_SHORT);
                    downloading.put(url, true);

                    // A second connection goes to the resolved location with a 30-second timeout;
                    // here it serves only to read the content length on a first attempt.
                    urlConnection.disconnect();
                    url_temp = new URL(location); //设置新的url
                    urlConnection = (HttpURLConnection) url_temp.openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.setConnectTimeout(30 * 1000);
                    urlConnection.setRequestMethod("GET");
                    // A stored length of 0 means no earlier attempt for this location, so the file
                    // is created from scratch.
                    if (StorageHelper.getVideoLength(ctx, location) == 0) {
                        // getContentLength returns -1 when the server sends no length or the
                        // length exceeds Integer.MAX_VALUE, and either case stops the download.
                        total_length = urlConnection.getContentLength();
                        if (total_length <= 0) {
                            AdLog.debug("file length== 0000" + total_length);
                            if (downloading.containsKey(url)) {
                                downloading.remove(url);
                            }
                            clearDownloadState(url, oldUrl);
                            clearMonitors(url);
                            ToastUtil.showToast(FenveZoService.this, "下载失败",Toast.LENGTH_SHORT);
                            throw new RuntimeException("can not receive file length,because network break....");
                        }
                        // The length is saved before any bytes arrive, so a later attempt takes
                        // the resume branch and sends a Range request.
                        StorageHelper.setVideoLength(ctx, location, total_length);
                        AdLog.debug("save video file len success!! file length== " + total_length);
                        String path = "";
                        if (apkFlags.containsKey(url) && apkFlags.get(url)) {
                            path = StorageHelper.prepareCacheDir(ctx, total_length, true);
                        } else {
                            path = StorageHelper.prepareCacheDir(ctx, total_length, false);
                        }
                        // prepareCacheDir returns an empty path when it cannot supply space for
                        // total_length bytes; the catch block then clears the request.
                        if (!AdUtil.isNotEmpty(path)) {
                            ToastUtil.showToast(FenveZoService.this, "存储空间不足或存储空间不可用",Toast.LENGTH_SHORT);
                            throw new RuntimeException("can not save apk file....");
                        } else {
                            AdLog.debug("location1:  " + AdUtil.md5(location));
                            // The path is stored under the MD5 of the location and read back, so
                            // later attempts find the same file.
                            StorageHelper.setFilePath(ctx, AdUtil.md5(location), path);
                            file = new File(StorageHelper.getFilePath(ctx, AdUtil.md5(location)));
                            // A leftover file at this path is replaced by an empty one because the
                            // transfer restarts at byte 0.
                            if (file.exists()) {
                                file.delete();
                            }

                            file.createNewFile();

                            try {
                                Process process = null;
                                // Mode 644 gives the owner read and write and everyone else read;
                                // a failure is only logged and the download continues.
                                process = Runtime.getRuntime().exec("chmod 644 " + file);
                                //process.waitFor()执行chmod命令并返回
                                int result = process.waitFor();
                                if (result == 0) {
                                    AdLog.debug("权限修改成功");
                                } else {
                                    AdLog.debug("权限修改失败");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Resume branch: the stored length and path are reused. If the file has
                        // vanished, an empty one is created and the breakpoint reset to 0 so the
                        // transfer restarts from the beginning.
                        total_length = StorageHelper.getVideoLength(ctx, location);
                        AdLog.debug("location2:  " + AdUtil.md5(location));
                        AdLog.debug("" + StorageHelper.getFilePath(ctx, AdUtil.md5(location)));
                        file = new File(StorageHelper.getFilePath(ctx, AdUtil.md5(location)));
                        if (!file.exists()) {
                            File parentDir = file.getParentFile();
                            if (!parentDir.exists()) {
                                parentDir.mkdir();
                            }
                            file.createNewFile();
                            StorageHelper.setBreakpoint(ctx, location, 0);
                        } else {
                            AdLog.debug("继续下载:  " + oldUrl);
                        }
                    }

                    urlConnection.disconnect();

                    url_temp = new URL(location); //设置新的url
                    // A third connection does the actual transfer. For a breakpoint of 4096 and a
                    // length of 10000 the header reads "bytes=4096-9999"; a fresh start sends
                    // "bytes=0-9999".
                    urlConnection = (HttpURLConnection) url_temp.openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.setConnectTimeout(30 * 1000);
                    urlConnection.setRequestMethod("GET");

                    urlConnection.setRequestProperty("Range", "bytes=" + StorageHelper.getBreakpoint(ctx, location) + "-" + (total_length - 1));
                    // getResponseCode sends the ranged request, so the stream read next belongs to
                    // this response.
                    AdLog.debug(" response code === " + urlConnection.getResponseCode() + "  break_point===   " + StorageHelper.getBreakpoint(ctx, location));
                    is = urlConnection.getInputStream();
                    long breakpoint = StorageHelper.getBreakpoint(ctx, location);
                    // A server that ignores the Range sends the whole file from its start.
                    if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) breakpoint = 0;
                    // "rwd" mode writes file content synchronously to storage, so bytes counted as
                    // progress are on disk if the transfer breaks.
                    savedFile = new RandomAccessFile(file, "rwd");
                    if (breakpoint == 0) {
                        // Preallocating the full length happens only on a fresh start; a resumed
                        // file already has its size.
                        savedFile.setLength(total_length); //创建的长度,如果是0,则需要创建,如果是断点,则已经存在,故没有必要指定大小
                    }
                    // Progress counts from the breakpoint, so downloadProgress always reports
                    // bytes of the whole file, not of this response.
                    savedFile.seek(breakpoint);
                    int rc = -1;
                    byte[] buf = new byte[1024];
                    total_progress = breakpoint;
                    downloadProgress.put(url, total_progress);
                    // Reads 1 KiB at a time and updates the shared progress after each chunk, so
                    // other threads see near-live counts.
                    while ((rc = is.read(buf)) != -1) {
                        savedFile.write(buf, 0, rc);
                        total_progress += rc;
                        downloadProgress.put(url, total_progress);
                    }

                    // 文件已完整下载
                    if (total_progress == total_length) {

                        // Success requires the exact stored length; for a 10000-byte file, 10000
                        // bytes written marks it complete under the old URL's MD5.
                        StorageHelper.setComplete(ctx, old_Md5);

                        // Download trackers fire before the bookkeeping is cleared; the old URL
                        // entry is removed so the same request can be made again.
                        notifyDownloaded(url);
                        if (downloading.containsKey(url)) {
                            downloading.remove(url);
                        }
                        if (downloadProgress.containsKey(url)) {
                            downloadProgress.remove(url);
                        }
                        if (videoUrls.containsKey(oldUrl)) {
                            videoUrls.remove(oldUrl);
                        }
                        if (fileNames.containsKey(url)) {
                            fileNames.remove(url);
                        }
                        if (apkFlags.containsKey(url) && apkFlags.get(url)) {
                            apkFlags.remove(url);
                            final String filePath = StorageHelper.getFilePath(ctx, AdUtil.md5(location));
                            final File installFile = new File(filePath);
                            // Recording path, package name and version code under the location's
                            // MD5 lets a later request for the same file take the
                            // already-downloaded branch instead of downloading again.
                            SdkPrefs.saveApkInfo(ctx, StorageHelper.md5(location), filePath, AdUtil.getApkPackageName(ctx, filePath), String.valueOf(AdUtil.getApkVersionCode(ctx, filePath)));
                            final String finalLocation = location;
                            final String finalUrl = url;
                            // The install runs on its own thread and sets up the same package-name
                            // entries as the reinstall path above.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    installing.put(finalLocation, false);
                                    downloadedFiles.put(AdUtil.getApkPackageName(ctx, filePath), installFile);
                                    packageUrls.put(AdUtil.getApkPackageName(ctx, filePath), finalUrl);
                                    JSONArray installUrl = null;
                                    if (installMonitors.containsKey(finalUrl)) {
                                        installUrl = installMonitors.get(finalUrl);
                                    }
                                    AdUtil.installApk(FenveZoService.this, installFile);
                                    installing.remove(finalLocation);
                                }
                            }).start();
                        }
                    } else {
                        // A stream that ends early is treated as a failure; with 6000 of 10000
                        // bytes written, the catch block saves 6000 and the next attempt asks for
                        // "bytes=6000-9999".
                        throw new IOException("stream ended at " + total_progress + " of " + total_length);
                    }
                } catch (Exception ex) {
                    // Deliberate stops and real errors both end here. The breakpoint saved is the
                    // byte count written so far, which is 0 for any stop before the transfer
                    // began.
                    ex.printStackTrace();
                    if (downloading.containsKey(url)) {
                        downloading.remove(url);
                    }
                    clearMonitors(url);
                    clearDownloadState(url, oldUrl);
                    AdLog.debug("save break point!!! break point= " + (total_progress));
                    StorageHelper.setBreakpoint(ctx, key, total_progress);
                } finally {
                    // Each resource is closed separately so a failure closing one does not skip
                    // the others. Clearing the busy flag last lets the old URL be downloaded
                    // again.
                    if (null != is) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (null != savedFile) {
                        try {
                            savedFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (null != urlConnection) {
                        urlConnection.disconnect();
                    }
                    StorageHelper.setDowning(ctx, oldUrl, 0);
                }
            }
        }).start();
    }

    /**
     * Added and replaced packages lead to deleteDownloadedApk; removals are only logged.
     */
    public class PackageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                // The data URI has the form package:<name>, so its scheme-specific part is the
                // bare package name.
                String packageName = intent.getData().getSchemeSpecificPart();
                AdLog.debug("-------install success:  " + packageName + "----------");
                deleteDownloadedApk(packageName);
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                String packageName = intent.getData().getSchemeSpecificPart();
                AdLog.debug("---------replaced install success:  " + packageName + "---------");
                deleteDownloadedApk(packageName);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                String packageName = intent.getData().getSchemeSpecificPart();
                AdLog.debug("---------uninstall success:  " + packageName + "----------");
            }
        }
    }

    /**
     * Fires install trackers only for packages whose APK this service installed, found through
     * packageUrls, which maps package name to the download URL that keys installMonitors. Returns
     * true only when the stored APK file existed and was deleted.
     */
    private boolean deleteDownloadedApk(String packageName) {
        if (packageUrls != null && packageUrls.containsKey(packageName)) {
            notifyInstalled(packageUrls.get(packageName));
            packageUrls.remove(packageName);
        }
        if (null != downloadedFiles && downloadedFiles.size() > 0) {
            if (downloadedFiles.containsKey(packageName)) {
                File installFile = downloadedFiles.get(packageName);
                // A file that is already gone leaves its entry in downloadedFiles, and the method
                // reports false.
                if (installFile != null && installFile.exists()) {
                    boolean isDeleted = installFile.delete();
                    downloadedFiles.remove(packageName);
                    AdLog.debug("delete downloaded apk:  " + isDeleted);
                    return isDeleted;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Resumes interrupted downloads when the device changes from no Wi-Fi to Wi-Fi, by sending
     * each pending request back to this service as CMD_AGAIN.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                AdLog.debug("receive CONNECTIVITY_CHANGE!!!");
                try {
                    if (AdUtil.isNetworkConnected(context) && AdRequestBuilder.isWifiConnected(context)) {
                        //最新网络可用
                        if (networkAvailable) {
                            return;
                        }
                        networkAvailable = true;
                        // The work moves off the main thread because the reachability probe does
                        // network I/O.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (videoUrls.size() == 0) {
                                    AdLog.debug("no file should download again!!!! ");
                                    return;
                                }

                                //测试一下网络
                                if (!AdUtil.pingBaidu()) {
                                    ToastUtil.showToast(FenveZoService.this, "网络异常,下载失败",Toast.LENGTH_SHORT);
                                    fileNames.clear();
                                    videoUrls.clear();
                                    downloadProgress.clear();
                                    return;
                                }

                                //前一次断网状态下重新继续下载
                                List<Object> values = Arrays.asList(videoUrls.keySet().toArray());
                                String videoUrl = "";
                                String oldUrl = "";
                                for (int i = 0; videoUrls.size() > 0 && i < values.size(); i++) {
                                    oldUrl = values.get(i).toString();
                                    videoUrl = videoUrls.get(oldUrl);
                                    Intent videoService = new Intent();
                                    videoService.putExtra("CMD", FenveZoService.CMD_AGAIN);
                                    // The explicit class name routes the intent to this service's
                                    // onStartCommand, where CMD_AGAIN starts a new worker for the
                                    // pair.
                                    videoService.setClassName(context, "com.fenvezo.sdk.FenveZoService");
                                    videoService.putExtra("video_url", videoUrl);
                                    videoService.putExtra("old_url", oldUrl);
                                    context.startService(videoService);
                                    downloading.put(videoUrl, true);
                                }
                            }
                        }).start();
                    } else {
                        // Any state other than connected Wi-Fi marks the network unavailable, so
                        // the next Wi-Fi connection triggers a resume.
                        networkAvailable = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keyed by old URL with the download URL as value; its keys are the requests
     * ConnectivityReceiver replays.
     */
    Map<String, String> videoUrls;
    Map<String, Boolean> downloading;
    /**
     * Bytes of the whole file written so far, keyed by download URL, including bytes from earlier
     * resumed attempts.
     */
    Map<String, Long> downloadProgress;
    Map<String, Boolean> apkFlags;
    Map<String, String> fileNames;
    Map<String, File> downloadedFiles;
    Map<String, String> packageUrls;
    /**
     * Keyed by resolved location; a false value means an install thread is currently running for
     * that file.
     */
    Map<String, Boolean> installing;
    private Map<String, JSONArray> downloadMonitors;
    Map<String, JSONArray> installMonitors;
    private Map<String, JSONArray> activeMonitors;
    /**
     * Static, so registration survives across service instances until onDestroy unregisters and
     * clears them.
     */
    public static ConnectivityReceiver netReceiver = null;
    public static PackageChangeReceiver installReceiver = null;
    public static final String CMD_NEW = "CMD_NEW";
    public static final String CMD_AGAIN = "CMD_AGAIN";
    /**
     * Set in onCreate and in ConnectivityReceiver; it records whether Wi-Fi was available at the
     * last check.
     */
    private boolean networkAvailable = true;

    @Override
    public void onDestroy() {
        // Clearing the static receivers here lets a later onCreate register new ones instead of
        // skipping registration.
        unregisterReceivers();
        super.onDestroy();
    }

}
