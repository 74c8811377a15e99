/*
 * Central static access point for the app: it runs one-time startup of the subsystems, holds the
 * shared session, message bus, web bridge and badge values, and loads resources with fallbacks.
 * Call initialize first, because every resource getter and startup step reads the stored
 * Application. Resource lookups by name map the name to an id through ResourceIds and return a
 * shared placeholder instead of throwing. quit reverses startup so that a later initialize
 * rebuilds everything.
 */
package com.jalvedex.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.jalvedex.ads.ChartboostWrapper;
import com.jalvedex.ads.TapjoyWrapper;
import com.jalvedex.analytics.PPYReferralReceiver;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.service.AppManager;
import com.jalvedex.view.TakePhotoBridge;

import java.util.List;

public final class AppFacade {
    private static boolean initialized = false;
    /**
     * Public and not final. initializePOTP replaces it with a new bus, so callers should read it
     * each time rather than keep a reference.
     */
    public static MessageBus messenger = new MessageBus();
    private static AppState session;
    private static Application application;
    public static final UserNameCache userNameCache = new UserNameCache();
    // Returned when a drawable or bitmap resource cannot be loaded
    private static final ColorDrawable placeholderDrawable = new ColorDrawable(0xFFFF0000);
    /**
     * A single shared instance, so callers can detect a failed decode by comparing references.
     */
    private static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    private static final BitmapCache bitmapCache = new BitmapCache();
    private static WebViewBridge webGameBridge;
    private static TabBadgeValues tabBadgeValues;
    
    public static Application getApplicationContext() {
        return application;
    }
    
    /**
     * Returns the placeholder when no Application is stored yet or decoding throws. The exception
     * is logged, not propagated.
     */
    private static Bitmap getBitmap(int resId) {
        try {
            if(application != null) {
                return BitmapFactory.decodeResource(application.getResources(), resId);
            }
        } catch(Exception e) {
            Logger.e(e, "Failde to getBitmap: " + resId);
        }
        return placeholderBitmap;
    }
    
    /**
     * The placeholder is cached like a real bitmap, so a failed name never decodes again and logs
     * on every call. Each call wraps the cached bitmap in a new BitmapDrawable.
     */
    public static BitmapDrawable getBitmapDrawable(String resourceName) {
        Bitmap bitmap = bitmapCache.get(resourceName);
        if(bitmap == null) {
            bitmap = getBitmap(ResourceIds.drawableID(resourceName));
            bitmapCache.put(resourceName, bitmap);
        }
        // The identity check works only because getBitmap returns the one shared placeholder
        // object.
        if(bitmap == placeholderBitmap) {
            Logger.e("Can't decode bitmap from resource: " + resourceName);
        }
        return new BitmapDrawable(bitmap);
    }
    
    /**
     * Failures, including a missing Application, yield the shared red placeholder, which callers
     * detect by identity.
     */
    public static Drawable getDrawable(int resId) {
        try {
            if(application != null) {
                return application.getResources().getDrawable(resId);
            }
        } catch(Exception e) {
            Logger.e(e, "Failed to get drawable " + resId);
        }
        return placeholderDrawable;
    }
    
    public static Drawable getDrawable(String name) {
        Drawable drawable = getDrawable(ResourceIds.drawableID(name));
        if(drawable == placeholderDrawable) {
            Logger.e("Failed to get drawable: " + name);
        }
        return drawable;
    }
    
    public static AppState getSession() {
        return session;
    }
    
    /**
     * Any failure, including a call before initialize when application is still null, returns an
     * empty string instead of throwing.
     */
    public static String getString(int resId) {
        String result = "";
        try {
            result = application.getResources().getString(resId);
        } catch(Exception e) {
            Logger.e(e, "Failed to find string " + resId);
        }
        return result;
    }
    
    public static String getString(String name) {
        String result = getString(ResourceIds.stringID(name));
        // An empty result for the name "plural" is not logged.
        if(StringUtils.isEmpty(result) && !"plural".equals(name)) {
            Logger.e("Failed to get string: " + name);
        }
        return result;
    }
    
    public static TabBadgeValues getTabBadgeValues() {
        return tabBadgeValues;
    }
    
    public static WebViewBridge getWebGameBridge() {
        return webGameBridge;
    }
    
    /**
     * Sets the flag only after every step finishes. If a step throws, isInitialized stays false
     * and the next call reruns the whole sequence. application is assigned first because each
     * helper below reads it. Caches and services start before the third-party SDKs and receivers,
     * and postInitialize runs last.
     */
    public static void initialize(Context context) {
        Context appContext = context.getApplicationContext();
        if(!initialized) {
            long start = System.currentTimeMillis();
            application = (Application)appContext;
            PapayaConfig.setup(appContext);
            initializeUtils();
            initializePOTP();
            initializeCaches();
            initializeServices();
            initialize3rd();
            postInitialize();
            Logger.i("initialization time: %dms", Long.valueOf(System.currentTimeMillis() - start));
            Logger.i("version: %d, source %s, lang %s", Integer.valueOf(PapayaConfig.versionCode), GameConfig.sourceName, PapayaConfig.language);
            initialized = true;
        }
    }
    
    private static void initialize3rd() {
        ReportManager.initialize(application);
        StatsManager.initialize(application);
        ResourceIds.Initializer.initialize(application);
        TapjoyWrapper.initialize(application);
        ChartboostWrapper.initialize(application);
        EntryActivity.TabInfo.initialize(application);
        ReceiverRegistrar.register();
    }
    
    private static void initializeCaches() {
        AppContext.initialize(application);
        PageStore.getInstance().initialize(application);
        ResourceCache.getInstance().initialize(application);
    }
    
    /**
     * Creates a new message bus, session, web bridge and badge values on each run. Any failure
     * becomes a RuntimeException, so initialize stops and the flag stays false.
     */
    private static void initializePOTP() {
        try {
            messenger = new MessageBus();
            session = new AppState();
            session.initialize();
            webGameBridge = new WebViewBridge();
            tabBadgeValues = new TabBadgeValues();
        } catch(Exception e) {
            Logger.e("Failed to start POTP thread: " + e);
            throw new RuntimeException(e);
        }
    }
    
    private static void initializeServices() {
        ServiceBootstrap.initialize(application);
        PPYReferralReceiver.sendReferrerReport(application);
        AppManager.initialize(application);
    }
    
    private static void initializeUtils() {
        NetworkUtil.initialize(application);
        UiUtils.initialize();
    }
    
    public static boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Runs after the caches and the network utility are set up, since it uses PageStore and
     * NetworkUtil.
     */
    private static void postInitialize() {
        PageStore.getInstance().sendUpdateRequest();
        NetworkUtil.checkFreeSpace(application);
    }
    
    /**
     * Clears the flag at once, so isInitialized reports false before the posted teardown runs. The
     * teardown clears caches, pools, bridges and ad SDK state later through UiUtils.post.
     */
    public static void quit() {
        initialized = false;
        ActivityLauncher.hideAllOverlayDialogs();
        UiUtils.post(new Runnable() {
            @Override
            public final void run() {
                ActivityLauncher.finishAllActivities();
                try {
                    // If quit throws, the old session is kept and the rest of the teardown still
                    // runs. The replacement AppState is not initialized here; the next initialize
                    // creates another one.
                    AppFacade.session.quit();
                    AppFacade.session = new AppState();
                } catch(Exception e) {
                    Logger.e(e, "Failed to saverms");
                }
                AppFacade.messenger.close();
                AppContext.destroy();
                WebViewPool.getInstance().clear();
                ResourceCache.getInstance().clear();
                PageStore.getInstance().clear();
                JsonApi.clear();
                StringUtils.clear();
                ImageUploadDispatcher.clear();
                TakePhotoBridge.clear();
                AppFacade.webGameBridge.clear();
                ActivityLauncher.clear();
                TapjoyWrapper.destroy();
                UiUtils.destroy();
                UiUtils.forceClearBitmap();
            }
        });
    }
    
    /**
     * The null check covers the public messenger field being set to null elsewhere.
     */
    public static void send(int what, Object ... args) {
        if(messenger != null) {
            messenger.send(what, args);
        }
    }
    
    public static void send(List list) {
        if(messenger != null) {
            messenger.send(list);
        }
    }
    
    /**
     * Returns silently when there is no Application or the message is null or empty. NEW_TASK lets
     * a non-activity context start the chooser.
     */
    public static void shareToFriend(Context context, String title, String subject, String message) {
        if(application == null || message == null || message.equals("")) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        context.startActivity(Intent.createChooser(intent, title));
    }
}
