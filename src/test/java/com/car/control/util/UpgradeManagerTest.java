package com.car.control.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.car.control.AppStorage;
import com.car.control.CarControlActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {
    private static final byte[] PACKAGE = "an upgrade package".getBytes();
    private static final Signature APP_SIGNATURE = new Signature(new byte[] {1, 2, 3, 4});

    private HttpServer server;
    private CarControlActivity activity;
    private String apkPath;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/CarAssist.apk", exchange -> {
            exchange.sendResponseHeaders(200, PACKAGE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(PACKAGE);
            }
        });
        server.start();

        activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        PackageManager pm = activity.getPackageManager();
        PackageInfo app = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES
                | PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        app.signatures = new Signature[] {APP_SIGNATURE};
        shadowOf(pm).installPackage(app);

        apkPath = AppStorage.STORAGE_DIR + "/CarAssist.apk";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void download(String url, Signature archiveSignature) throws Exception {
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[] {archiveSignature};
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apkPath, archive);

        CountDownLatch ended = new CountDownLatch(1);
        Downloader downloader = Downloader.getInstance();
        Downloader.DownloadListener upgrade = UpgradeManager.getInstance();
        Downloader.DownloadListener end = new Downloader.DownloadListener() {
            public void onDownloadStart(DownloadTask task) {
            }

            public void onDownloadEnd(DownloadTask task, boolean succeed) {
                ended.countDown();
            }

            public void onDownloadProgress(DownloadTask task, int progress) {
            }
        };
        downloader.addListener(upgrade);
        downloader.addListener(end);
        downloader.start(new DownloadTask(url, apkPath));
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        downloader.removeListener(upgrade);
        downloader.removeListener(end);
        ShadowLooper.idleMainLooper();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + name;
    }

    @Test
    public void packageSignedLikeTheAppIsOfferedAndInstalled() throws Exception {
        download(url("/CarAssist.apk"), APP_SIGNATURE);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void packageSignedOtherwiseIsRefused() throws Exception {
        download(url("/CarAssist.apk"), new Signature(new byte[] {9, 9, 9}));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedDownloadShowsNothing() throws Exception {
        download(url("/missing.apk"), APP_SIGNATURE);

        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
