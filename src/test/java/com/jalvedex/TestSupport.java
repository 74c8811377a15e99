package com.jalvedex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvedex.core.AppFacade;
import com.jalvedex.stub.SdkServer;

import java.util.concurrent.Callable;

/** Shared test helpers: the in-process server stand-in and waiting on the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the server stand-in once per test JVM; call it from a @BeforeClass. */
    public static SdkServer server() {
        return SdkServer.ensureStarted();
    }

    /** Tears the SDK down after a test, so the next test's Application starts it afresh. */
    public static void quit() {
        AppFacade.quit();
        idle();
    }

    /** How many requests the server stand-in received whose path ends with pathEnd. */
    public static int count(String pathEnd) {
        int n = 0;
        for (SdkServer.Received r : SdkServer.ensureStarted().requests()) {
            n += r.path.endsWith(pathEnd) ? 1 : 0;
        }
        return n;
    }

    /** Runs the main looper's due tasks. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, or fails after the timeout. */
    public static void await(String what, Callable<Boolean> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (Exception e) {
                throw new AssertionError(what, e);
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for: " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static void await(String what, Callable<Boolean> condition) {
        await(what, condition, 15000);
    }
}
