package com.selletor.ebook.reader.common;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.sync.SyncConfig.SyncType;
import com.selletor.ebook.reader.sync.SyncMagazine;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test-side helper: before the Application is created, starts the store backend replacement
 * (stubs/server/StoreServer.java) as its own JVM, unless something already serves 127.0.0.1:443,
 * and cancels the syncs of the earlier tests' Applications.
 * The server is shared by the runs on this machine and stops after five idle minutes. The paths
 * come from surefire's argLine (store.server.dir, store.server.keystore); the hosts file and trust
 * store given there point the app's hosts at it.
 */
public final class StoreBackend implements TestEnvironmentLifecyclePlugin {
    private static Process sProcess;

    /** The SyncManagers of the Applications of earlier tests in this sandbox. */
    private static final List<Object> sEarlierSyncManagers = new ArrayList<>();

    @Override
    public void onSetupApplicationState() {
        start();
        cancelSyncOfEarlierApplications();
    }

    /**
     * The Applications of earlier tests outlive them in this sandbox, and their SyncManagers'
     * delayed syncs (8 s after a shelf resumes, retries after a refusal, ...) would fire during a
     * later test and sync through the shared sync targets into that test's Application. A sync
     * already running is left to end: stopped halfway, it would leave the shared contents list
     * mid-update. Reached through the sandbox's class loader, as this plugin is loaded outside it.
     */
    private static void cancelSyncOfEarlierApplications() {
        try {
            ClassLoader sandbox = Thread.currentThread().getContextClassLoader();
            Class<?> app = Class.forName("com.selletor.ebook.reader.PBApplication", true, sandbox);
            Class<?> manager = Class.forName("com.selletor.ebook.reader.sync.SyncManager", true, sandbox);
            Class<?> type = Class.forName("com.selletor.ebook.reader.sync.SyncConfig$SyncType", true, sandbox);
            Method isSync = manager.getMethod("isSync", type);
            Method cancel = manager.getMethod("cancel", type);
            Object previous = app.getField("instance").get(null);
            Object sync = previous == null ? null : app.getMethod("getSyncManager").invoke(previous);
            if (sync != null && !sEarlierSyncManagers.contains(sync)) {
                sEarlierSyncManagers.add(sync);
            }
            for (Object earlier : sEarlierSyncManagers) {
                synchronized (earlier) {
                    for (Object t : type.getEnumConstants()) {
                        if (!(Boolean) isSync.invoke(earlier, t)) {
                            cancel.invoke(earlier, t);
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void start() {
        if ((sProcess != null && sProcess.isAlive()) || listening()) {
            return;
        }
        String dir = System.getProperty("store.server.dir");
        String keystore = System.getProperty("store.server.keystore");
        try {
            sProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-Dstore.server.idleMinutes=5", dir + "/StoreServer.java", dir + "/data", keystore)
                    .redirectErrorStream(true)
                    .redirectOutput(new File(new File(keystore).getParentFile(), "server.log"))
                    .start();
        } catch (IOException e) {
            throw new IllegalStateException("store backend not started", e);
        }
        // A server that another run starts at the same time may win the port; that one serves too.
        for (int i = 0; i < 300 && !listening(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (!listening()) {
            throw new IllegalStateException("store backend not listening, see server.log beside " + keystore);
        }
    }

    /** Runs the main looper until the condition holds; the app's replies arrive on it. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Signs in through the app's account manager; returns whether the stand-in accepted. */
    public static boolean signIn(MGAccountManager accmgr) {
        final AtomicReference<Boolean> ok = new AtomicReference<>();
        accmgr.auth("reader@store.example", "secret", new MGAccountManager.AccountManagerAuthListener() {
            @Override
            public boolean showErrorDialog(int responseCode, String response) {
                return false;
            }

            @Override
            public void OnAuth(boolean result, int response, String str) {
                ok.set(result);
            }
        }, "1", 1);
        await(() -> ok.get() != null);
        return Boolean.TRUE.equals(ok.get());
    }

    /**
     * Signs in and starts the connection as on a start with an account stored, then waits until the
     * app is idle again. A magazine sync of an earlier test still running would make the app's own
     * one return without an end.
     */
    public static boolean signInAndSync(final PBApplication app) {
        // a user signs in once what the start began is over: a sign-in clears the item cache
        // that the start's list update is filling on its own thread
        awaitIdle(app);
        boolean signedIn = signIn(app.getAccountManager());
        app.getNetworkConnection().init();
        awaitIdle(app);
        return signedIn;
    }

    /**
     * Runs the main looper until what the app starts by itself is over: the sign-in, the list
     * update and the syncs after them (the shelf sync refreshes the owned contents in the list and
     * chains the magazine set), which would otherwise run beside a test and on into the next ones.
     * Each step is started from the looper when the one before ends, so the app counts as idle
     * when it is found so twice, a round of the looper apart.
     */
    public static void awaitIdle(final PBApplication app) {
        final int[] idle = {0};
        await(() -> {
            ShadowLooper.idleMainLooper();
            boolean busy = app.getNetworkConnection().isDoAuth() || app.getContentsManager().isContentsListUpdating()
                    || SyncMagazine.isMagazineBeingSynced();
            for (SyncType type : SyncType.values()) {
                busy |= app.getSyncManager().isSync(type);
            }
            idle[0] = busy ? 0 : idle[0] + 1;
            return idle[0] == 2;
        });
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
