/*
 * A WebCache queue that polls after every change to its request list and after every connection
 * result. It also runs a single login request with a growing retry delay. tryLogin starts a
 * JsonLoginQuery when none is in flight, or reschedules itself while the network is down. A failed
 * login clears loginRequest, grows the delay and schedules tryLogin again. A successful login
 * resets the delay to 1500 ms.
 */
package com.jalvedex.core;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import java.util.List;

public final class LoginRetryQueue extends WebCache {
    private int loginInterval;
    private JsonLoginQuery loginRequest;

    public LoginRetryQueue(String name, Context context) {
        super(name, context);
        this.loginInterval = 1500;
    }

    // doubles the retry delay as long as it stays below 45 seconds
    private void increaseLoginInterval() {
        // Starting from 1500 the delay runs 3000, 6000, 12000, 24000; doubling 24000 gives 48000,
        // which fails the check, so 24000 ms is the largest delay.
        if(this.loginInterval * 2 < 45000) {
            this.loginInterval *= 2;
        }
    }

    public final void appendRequest(ConnectionRequest request) {
        super.appendRequest(request);
        this.poll();
    }

    public final void appendRequests(List<ConnectionRequest> list) {
        super.appendRequests(list);
        this.poll();
    }

    public final void connectionFailed(UrlConnection connection, int status) {
        // Matched by identity, so only the login request's own result changes the backoff; other
        // requests just go to the base class.
        if(connection.getRequest() == this.loginRequest) {
            this.loginRequest = null;
            this.increaseLoginInterval();
            // The delay is grown before it is posted, so the first failed login waits 3000 ms.
            UiUtils.postDelayed(new Runnable() {
                public final void run() {
                    tryLogin();
                }
            }, this.loginInterval);
        }

        super.connectionFailed(connection, status);
        this.poll();
    }

    public final void connectionFinished(UrlConnection connection) {
        // Success resets the delay, so a later failure starts again from 3000 ms.
        if(connection.getRequest() == this.loginRequest) {
            this.loginRequest = null;
            this.loginInterval = 1500;
        }

        super.connectionFinished(connection);
        this.poll();
    }

    public final boolean encapsuleHttpInTcp() {
        return false;
    }

    public final void insertRequest(ConnectionRequest request) {
        super.insertRequest(request);
        this.poll();
    }

    public final void insertRequests(List<ConnectionRequest> list) {
        super.insertRequests(list);
        this.poll();
    }

    public final boolean isLoggingin() {
        if(this.loginRequest != null) {
            return true;
        }

        return false;
    }

    public final boolean removeRequest(ConnectionRequest request) {
        boolean removed = super.removeRequest(request);
        this.poll();
        return removed;
    }

    public final synchronized void tryLogin() {
        // The null check keeps a second login from starting while one is pending; in every case
        // the queue is polled at the end.
        if(this.loginRequest == null) {
            Application parentContext = AppFacade.getApplicationContext();
            // With no application context the network check is skipped and the login is attempted.
            if(parentContext != null && !NetworkUtil.isNetworkAvailable(parentContext)) {
                UiUtils.postDelayed(new Runnable() {
                    public final void run() {
                        tryLogin();
                    }
                }, this.loginInterval);
                // The retry is posted with the delay from before this increase, so the first
                // offline wait is 1500 ms.
                this.increaseLoginInterval();
                return;
            }

            this.loginRequest = new JsonLoginQuery();
            this.loginRequest.start(true);
            // The login toast appears only when an activity is active and the game is a social
            // one.
            if(ActivityLauncher.getActiveActivity() != null && GameConfig.socialGame) {
                UiUtils.showToast(AppFacade.getString("base_login"), Toast.LENGTH_LONG);
            }
        }

        this.poll();
    }
}
