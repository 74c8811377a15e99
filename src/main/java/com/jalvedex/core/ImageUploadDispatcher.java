/*
 * Routes image-upload results to a WebActivity in two ways. The first is a single static current
 * activity, registered by startUploading and notified at most once. The second looks up an
 * activity by id on each fire call. Both one-shot notify methods clear the registration after use,
 * so later results go nowhere until startUploading is called again.
 */
package com.jalvedex.core;

import com.jalvedex.web.WebActivity;

public final class ImageUploadDispatcher {
    private static WebActivity currentActivity;

    private ImageUploadDispatcher() {
    }

    public static void onImageUploadFailed(int callbackID) {
        if (currentActivity != null) {
            try {
                currentActivity.onImageUploadFailed(callbackID);
            } catch (Exception e) {
                Logger.e(e, "Failed to invoke onImageUploadFailed");
            }
        }
        // Cleared after the try, so the activity is dropped even when its callback threw.
        currentActivity = null;
    }

    public static void onImageUploaded(int callbackID, int imageId) {
        if (currentActivity != null) {
            try {
                currentActivity.onImageUploaded(callbackID, imageId);
            } catch (Exception e) {
                Logger.e(e, "Failed to invoke onImageUploaded");
            }
        }
        currentActivity = null;
    }

    public static void startUploading(WebActivity activity) {
        currentActivity = activity;
    }

    public static void clear() {
        currentActivity = null;
    }

    public synchronized static void fireImageUploaded(int aid, int imageID,
            int callbackID) {
        try {
            // Looks the activity up by id rather than using currentActivity, so these calls
            // neither need nor clear a registration. A missing activity is skipped, and exceptions
            // are only logged.
            WebActivity activity = ActivityLauncher.findActivity(WebActivity.class, aid);
            if (activity != null) {
                activity.onImageUploaded(callbackID, imageID);
            }
        } catch (Exception e) {
            Logger.e(e, "Failed to fireImageUploaded");
        }
    }

    public synchronized static void fireImageUploadFailed(int aid, int callbackID) {
        try {
            WebActivity activity = ActivityLauncher.findActivity(WebActivity.class, aid);
            if (activity != null) {
                activity.onImageUploadFailed(callbackID);
            }
        } catch (Exception e) {
            Logger.e(e, "Failed to fireImageUploaded");
        }
    }
}
