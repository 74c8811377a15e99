/*
 * Checks under Robolectric that the application class from the manifest starts the SDK and logs in
 * to the test server. It also checks that a second init in the same process neither restarts nor
 * logs in again, and that a later login sends the saved credential file back and gets the stored
 * score. A login that fails while the server is down is retried on the main looper after growing
 * delays. Both tests share one server started once per class, and after each test the server is
 * brought back up and TestSupport.quit tears the SDK down, so each test begins with a fresh start.
 */
package com.jalvedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.AppInfo;
import com.jalvedex.core.SocialManager;
import com.jalvedex.core.GameConfig;
import com.jalvedex.core.Session;
import com.jalvedex.gamesdk.GameSDKApplication;
import com.jalvedex.social.PPYSession;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.stub.SdkServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start-up and login: the application the manifest names starts the SDK, which logs in. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {
    /**
     * Shared by every test in the class and assigned once in startServer before any of them runs.
     */
    static SdkServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    @After
    public void quit() {
        // Clears the down flag before quitting, so a test that stops while the server is down does
        // not make the next test's login fail.
        server.setDown(false);
        TestSupport.quit();
    }

    /**
     * Re-evaluated on each poll by TestSupport.await, so it reflects the session as it is at that
     * moment.
     */
    static Callable<Boolean> loggedIn() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return PPYSession.getInstance().isConnected();
            }
        };
    }

    /**
     * Counts the requests the server has received at /json_login; the same count taken before and
     * after a re-init shows that no extra login happened.
     */
    static int logins() {
        return TestSupport.count("/json_login");
    }

    @Test
    public void startsOnceLogsInAndSendsTheCredentialBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GameSDKApplication);
        assertEquals("gamesdk-demo-key", GameConfig.socialKey);
        assertTrue(SocialManager.getInstance().isInitialized());
        // Login runs after start-up without blocking, so the session is only read once it reports
        // connected.
        TestSupport.await("login", loggedIn());
        int logins = logins();

        String key = Session.getInstance().getSessionKey();
        // Looks up the uid that the server issued for this key; a positive uid shows the client
        // holds a key the server knows.
        int uid = server.uidOfSession(key);
        assertTrue(uid > 0);
        assertEquals(uid, PPYSession.getInstance().getUID());
        assertEquals(uid, AppFacade.getSession().getUserID());
        assertEquals(server.nickname(uid), PPYSession.getInstance().getNickname());
        assertEquals("default", PPYSession.getInstance().getDefaultBoardID());
        assertEquals("gamesdk-demo-key", server.last("/json_login").param("api_key"));
        // File.length returns 0 for a missing file, so a positive length shows that the login
        // wrote a non-empty credential.
        File credential = new File(app.getFilesDir(), AppInfo.CREDENTIAL_FILE_NAME);
        assertTrue(credential.length() > 0);

        // The wallpaper service initialises again in the same process: no second start, no second login.
        PPYSocial.initWithConfig(app, SocialManager.getInstance().getSocialConfig());
        // Drains the main looper and then sleeps, so any login that a second start posted would
        // have reached the server before the count is compared.
        TestSupport.idle();
        Thread.sleep(200);
        assertEquals(logins, logins());
        assertEquals(key, Session.getInstance().getSessionKey());

        // A score set on the server comes back in the next login's reply, which sends the credential.
        PPYSocial.setScore(42, "stars");
        // setScore reaches the server as a /query request, and the test waits until the server has
        // one whose payload names the score.
        TestSupport.await("score stored", new Callable<Boolean>() {
            public Boolean call() {
                return server.last("/query") != null && server.last("/query").param("payload").contains("stars");
            }
        });
        Thread.sleep(200);
        // Clearing the session drops its key, so tryLogin performs a full login again, and that
        // login has to carry the credential.
        Session.getInstance().clear();
        AppContext.getWebCache().tryLogin();
        TestSupport.await("second login", loggedIn());
        SdkServer.Received second = server.last("/json_login");
        assertEquals(new String(java.nio.file.Files.readAllBytes(credential.toPath()), "UTF-8"), second.param("__credential"));
        assertEquals(uid, PPYSession.getInstance().getUID());
        assertEquals(Integer.valueOf(42), PPYSession.getInstance().getScores().get("stars"));
    }

    @Test
    public void loginRetriesWithGrowingDelaysWhileTheServerIsDown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.await("login", loggedIn());
        // Quits the SDK so that the initWithConfig below starts it afresh instead of being treated
        // as a repeat init.
        TestSupport.quit();
        assertFalse(SocialManager.getInstance().isInitialized());

        server.setDown(true);
        PPYSocial.initWithConfig(app, SocialManager.getInstance().getSocialConfig());
        // initWithConfig returns before any login attempt has finished, so the session is still
        // disconnected here.
        assertFalse(PPYSession.getInstance().isConnected());
        awaitFailedLogin();
        // Retries are posted to the paused main looper, so time moves only when advance is called;
        // 3000 ms reaches the first retry.
        advance(3000); // the first retry, 3 s after the failure, fails too
        awaitFailedLogin();
        server.setDown(false);
        // Advancing 5900 ms stays 100 ms short of the 6 s second delay, so even after the sleep no
        // retry has run; the next 100 ms reaches 6000 ms and the retry then succeeds.
        advance(5900); // the next one waits 6 s
        Thread.sleep(300);
        assertFalse(PPYSession.getInstance().isConnected());
        advance(100);
        TestSupport.await("login once the server is up", loggedIn());
    }

    /**
     * isLoggingin clears once an attempt has ended, so a cleared flag marks the failed attempt as
     * finished.
     */
    private static void awaitFailedLogin() throws InterruptedException {
        TestSupport.await("failed login", new Callable<Boolean>() {
            public Boolean call() {
                return !AppContext.getWebCache().isLoggingin();
            }
        });
        Thread.sleep(100); // the retry is scheduled right after the flag clears
    }

    /**
     * Moves the paused main looper's clock forward and runs every task that falls due within that
     * span.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
