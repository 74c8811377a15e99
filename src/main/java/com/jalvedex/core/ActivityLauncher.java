/*
 * Keeps a weak registry of the activities that report their lifecycle, plus the one last resumed,
 * so lookups and finish-all never keep a destroyed screen in memory, and offers start helpers that
 * fall back to the application context with a new task. Overlay dialogs are keyed by id, and every
 * change to their map happens inside runnables posted through UiUtils.post.
 */
package com.jalvedex.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.Toast;

import com.jalvedex.game.CanvasActivity;
import com.jalvedex.social.SocialRegistrationActivity;
import com.jalvedex.view.OverlayCustomDialog;
import com.jalvedex.web.WebActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Tracks the live activities (each reports its lifecycle here) and starts the SDK's screens.
 */
public final class ActivityLauncher {
    /**
     * Weak references so the registry never keeps a destroyed activity in memory; cleared entries
     * are pruned lazily by indexOf.
     */
    private static final ArrayList<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();
    /**
     * Set on each resume and cleared only when that same activity pauses or is destroyed, or
     * clear() runs, so a late pause of an older screen leaves the newer one active.
     */
    private static WeakReference<Activity> activeActivity;
    private static final SparseArray<OverlayCustomDialog> overlayDialogs = new SparseArray<OverlayCustomDialog>();

    private ActivityLauncher() {
    }

    public static synchronized void onCreated(Activity activity) {
        // The identity check makes a repeated onCreated for the same activity a no-op.
        if (indexOf(activity) == -1) {
            activities.add(new WeakReference<Activity>(activity));
        }
    }

    public static synchronized void onResumed(Activity activity) {
        activeActivity = new WeakReference<Activity>(activity);
    }

    public static synchronized void onPaused(Activity activity) {
        // Compared by identity: when screen B resumes before A's pause arrives, A's pause leaves B
        // recorded as active.
        if (getActiveActivity() == activity) {
            activeActivity = null;
        }
    }

    public static void onFinished(Activity activity) {
        onDestroyed(activity);
    }

    public static synchronized void onDestroyed(Activity activity) {
        int index = indexOf(activity);
        if (index != -1) {
            activities.remove(index);
        }
        // Also drops the active reference, covering a destroy that came without a pause.
        onPaused(activity);
    }

    private static int indexOf(Activity activity) {
        // Walks from the end so removing a cleared reference does not shift the entries not yet
        // visited.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (a == null) {
                activities.remove(i);
            } else if (a == activity) {
                return i;
            }
        }
        return -1;
    }

    private static synchronized ArrayList<Activity> liveActivities() {
        ArrayList<Activity> result = new ArrayList<Activity>();
        for (WeakReference<Activity> ref : activities) {
            Activity a = ref.get();
            // Activities already finishing are left out, so lookups and finishAllActivities only
            // see screens still in use.
            if (a != null && !a.isFinishing()) {
                result.add(a);
            }
        }
        return result;
    }

    public static synchronized Activity getActiveActivity() {
        return activeActivity != null ? activeActivity.get() : null;
    }

    public static <T extends Activity> T findActivity(Class<T> c) {
        for (Activity a : liveActivities()) {
            // Exact class match: a subclass of c is not found here, unlike the id overload, which
            // uses isInstance.
            if (a.getClass() == c) {
                return c.cast(a);
            }
        }
        return null;
    }

    /** The live activity of that class whose hashCode() is id. */
    public static <T extends Activity> T findActivity(Class<T> c, int id) {
        for (Activity a : liveActivities()) {
            if (c.isInstance(a) && a.hashCode() == id) {
                return c.cast(a);
            }
        }
        return null;
    }

    public static void finishAllActivities() {
        for (Activity a : liveActivities()) {
            a.finish();
        }
    }

    public static void finishLoginActivity() {
        Activity a = findActivity(SocialRegistrationActivity.class);
        if (a != null) {
            a.finish();
        }
    }

    public static synchronized void clear() {
        activities.clear();
        activeActivity = null;
    }

    public static void openPRIALink(Context ctx, String page) {
        openPRIALink(ctx, page, null);
    }

    /** Opens a page (a name resolved against the social URL, or a URL) in a WebActivity. */
    public static void openPRIALink(Context ctx, String page, String tab) {
        // The intent's component is built from ctx when it is an activity, else from the
        // application context.
        Intent intent = new Intent(ctx instanceof Activity ? ctx : AppFacade.getApplicationContext(), WebActivity.class);
        intent.putExtra(WebActivity.EXTRA_INIT_URL, page);
        startActivity(ctx, intent);
    }

    public static void openHome(Context ctx, int uid) {
        openPRIALink(ctx, "static_home?uid=" + uid);
    }

    public static void startActivity(Intent intent) {
        startActivity(getActiveActivity(), intent);
    }

    /** Starts from ctx when it is an activity, else from the application as a new task. */
    public static void startActivity(Context ctx, Intent intent) {
        try {
            if (ctx instanceof Activity) {
                ctx.startActivity(intent);
            } else {
                // A non-activity context has no task to join, so Android requires
                // FLAG_ACTIVITY_NEW_TASK here; a null ctx falls back to the application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                (ctx != null ? ctx : AppFacade.getApplicationContext()).startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Logger.w(e, "No activity for %s", intent);
        }
    }

    public static void startGameActivity(Context ctx) {
        Context from = ctx != null ? ctx : AppFacade.getApplicationContext();
        startActivity(from, new Intent(from, CanvasActivity.class));
    }

    public static void showInfo(final String text) {
        UiUtils.showToast(text, Toast.LENGTH_LONG);
    }

    /** 11: checking for a script update, 12: downloading it. */
    public static void showOverlayDialog(final int id) {
        UiUtils.post(new Runnable() {
            public void run() {
                // One dialog per id: a second show for an id already on screen, or a call before
                // the application context exists, does nothing.
                if (overlayDialogs.get(id) != null || AppFacade.getApplicationContext() == null) {
                    return;
                }
                OverlayCustomDialog dialog = new OverlayCustomDialog(AppFacade.getApplicationContext());
                dialog.setCancelable(false);
                dialog.setMessage(AppFacade.getString(id == 11 ? "checking_update" : "downloading_update"));
                dialog.showLoading();
                overlayDialogs.put(id, dialog);
                dialog.show();
            }
        });
    }

    public static void removeOverlayDialog(final int id) {
        UiUtils.post(new Runnable() {
            public void run() {
                OverlayCustomDialog dialog = overlayDialogs.get(id);
                if (dialog != null) {
                    // The entry goes before the hide, so a later showOverlayDialog with the same
                    // id builds a fresh dialog.
                    overlayDialogs.remove(id);
                    dialog.hide();
                }
            }
        });
    }

    public static void hideAllOverlayDialogs() {
        UiUtils.post(new Runnable() {
            public void run() {
                for (int i = 0; i < overlayDialogs.size(); i++) {
                    overlayDialogs.valueAt(i).hide();
                }
                // Cleared after the loop, since removing entries while indexing by position would
                // skip dialogs.
                overlayDialogs.clear();
            }
        });
    }
}
