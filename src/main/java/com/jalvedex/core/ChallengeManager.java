/*
 * Keeps one process-wide list of challenge delegates and tells each one when a challenge is
 * accepted. Registration ignores null and duplicates. Firing works from a snapshot taken under the
 * lock.
 */
package com.jalvedex.core;

import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialChallengeService;

import java.util.ArrayList;

/** The challenge delegates, told when a challenge is accepted. */
public final class ChallengeManager {
    private static final ChallengeManager instance = new ChallengeManager();
    private final ArrayList<PPYSocialChallengeService.Delegate> delegates = new ArrayList<PPYSocialChallengeService.Delegate>();

    private ChallengeManager() {
    }

    public static ChallengeManager instance() {
        return instance;
    }

    public synchronized void addDelegate(PPYSocialChallengeService.Delegate d) {
        if (d != null && !delegates.contains(d)) {
            delegates.add(d);
        }
    }

    public synchronized void removedelegate(PPYSocialChallengeService.Delegate d) {
        delegates.remove(d);
    }

    /**
     * Copies the list under the lock and calls the delegates outside it. A delegate can therefore
     * add or remove delegates during its callback without disturbing the loop, and other threads
     * are not held up by slow callbacks.
     */
    public void fireChallengeAccepted(PPYSocialChallengeRecord record) {
        ArrayList<PPYSocialChallengeService.Delegate> targets;
        synchronized (this) {
            targets = new ArrayList<PPYSocialChallengeService.Delegate>(delegates);
        }
        for (PPYSocialChallengeService.Delegate d : targets) {
            d.onChallengeAccepted(record);
        }
    }
}
