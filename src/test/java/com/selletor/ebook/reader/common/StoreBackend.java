package com.selletor.ebook.reader.common;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test-side helper: before the Application is created, starts the store backend replacement
 * (stubs/server/StoreServer.java) as its own JVM, unless something already serves 127.0.0.1:443.
 * The server is shared by the runs on this machine and stops after five idle minutes. The paths
 * come from surefire's argLine (store.server.dir, store.server.keystore); the hosts file and trust
 * store given there point the app's hosts at it.
 */
public final class StoreBackend implements TestEnvironmentLifecyclePlugin {
    private static Process sProcess;

    @Override
    public void onSetupApplicationState() {
        start();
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

    private static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
