/*
 * Holds process-wide static settings: package name, version, app label, UI language, default tab,
 * and the server endpoints for the chosen social region. setup(Context) is the entry point. It
 * initializes ResourceIds first, because the later "lang" and "tab_apps" lookups depend on it. It
 * then reads package data, picks the language, and calls changeHost with the configured region.
 * changeHost also writes region-specific fields on AppInfo, so both classes share this state.
 */
package com.jalvedex.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalvedex.social.PPYSNSRegion;

import java.net.URL;

public final class PapayaConfig {
   public static String DEFAULT_HOST;
   public static int defaultSize = 144;
   public static String defaultTab = "market";
   public static String language;
   public static String packageName;
   public static int versionCode = 0;
   public static String versionName = null;
   public static String appsTabName = null;
   public static String staticGameName = "static_game";
   public static String platformName = "android";

   public static CharSequence appLabel;
   public static String baseUrl;
   public static String defaultWebUrlString;
   public static URL defaultWebUrl;

   private PapayaConfig() {}

   /**
    * A null region is treated as GLOBAL, and any region other than CHINA takes the else branch, so
    * only CHINA selects the alternate engine package, secret key name and hosts.
    */
   public static void changeHost(PPYSNSRegion region) {
      if(region == null) region = PPYSNSRegion.GLOBAL;
      if(region == PPYSNSRegion.CHINA) {
         AppInfo.enginePackage = "com.jalvedex.gameengine.new.lite.cn";
         AppInfo.secretKeyName = "__ppy_secret_cn";
         DEFAULT_HOST = "cn.sdkhost.example";
         baseUrl = "http://cn.sdkhost.example:8080/";
         defaultWebUrlString = baseUrl + "social/";
      } else {
         AppInfo.enginePackage = "com.jalvedex.gameengine.new.lite";
         AppInfo.secretKeyName = "__ppy_secret";
         DEFAULT_HOST = "connect.sdkhost.example";
         baseUrl = "http://connect.sdkhost.example:8080/";
         defaultWebUrlString = baseUrl + "social/";
      }

      // If URL construction fails, the error is only logged and defaultWebUrl keeps its previous
      // value, which is null on the first call.
      try {
         defaultWebUrl = new URL(defaultWebUrlString);
      } catch (Exception e) {
         Logger.e("invalid url string for default_web_url: %s", defaultWebUrlString);
      }

      AppInfo.regionLabel = region.label;
   }

   public static void setup(Context context) {
      ResourceIds.setup(context);
      packageName = context.getPackageName();

      // A failure anywhere in this block is logged and not rethrown. Fields assigned before the
      // failure keep their new values, and host selection and tab setup below still run.
      try {
         PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
         versionCode = packageInfo.versionCode;
         versionName = packageInfo.versionName;
         ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
         appLabel = context.getPackageManager().getApplicationLabel(applicationInfo);
         String preferredLanguage = SocialManager.getInstance().getSocialConfig().getPreferredLanguage();
         // "auto" defers to the app's localized "lang" string resource; any other setting is used
         // verbatim as the language code.
         if("auto".equals(preferredLanguage)) {
            language = context.getResources().getString(ResourceIds.stringID("lang"));
         } else {
            language = preferredLanguage;
         }

         Logger.i("lang: setting %s, selected %s", preferredLanguage, language);
      } catch (Exception e) {
         Logger.e(e, "Failed to getApplicationInfo");
      }

      changeHost(SocialManager.getInstance().getSocialConfig().getSNSRegion());
      // Only fills appsTabName when nothing set it earlier, so a value assigned before setup wins
      // over the resource string.
      if(StringUtils.isEmpty(appsTabName)) {
         appsTabName = context.getString(ResourceIds.stringID("tab_apps"));
      }

      // Overwrites the "market" initializer, so that value is only seen before setup runs.
      defaultTab = GameConfig.sourceName;
   }
}
