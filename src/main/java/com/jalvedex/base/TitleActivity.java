/*
 * Base Android activity that wraps a subclass's layout in a shared shell, reports its lifecycle to
 * ActivityLauncher, and builds a pre-Honeycomb options menu. onCreate calls createContentView,
 * which inflates the "title" layout and fills its "title" container with the layout from
 * myLayout(). When the activity is not hosted inside an EntryActivity, that view goes under a
 * custom title bar and titleView is set, so setTitle also shows the text there. Menu items added
 * in onPrepareOptionsMenu carry the ids that onMenuItemSelected dispatches on, opening PRIA links,
 * refreshing the current web page, setting a remote debug server or returning to a running game
 * canvas.
 */
package com.jalvedex.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.game.CanvasActivity;
import com.jalvedex.core.PapayaConfig;
import com.jalvedex.core.ResourceIds;
import com.jalvedex.core.Logger;
import com.jalvedex.core.ActivityLauncher;
import com.jalvedex.core.PapayaWebView;
import com.jalvedex.core.PageHistory;
import com.jalvedex.core.StringUtils;
import com.jalvedex.core.UiUtils;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.StatsTracker;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.web.WebActivity;
import com.jalvedex.web.WebViewController;

public class TitleActivity extends Activity {
  /**
   * Event actions sent under MENU_GA_CATEGORY through StatsTracker; only refresh, home,
   * get-papayas and feedback selections are tracked.
   */
  private static final String GA_ACTION_PAPAYAS = "click_button_getpapayas";
  private static final String GA_ACTION_HOME = "click_button_home";
  private static final String GA_ACTION_REFRESH = "click_button_refresh";
  private static final String GA_ACTION_FEEDBACK = "click_button_feedback";
  private static final String MENU_GA_CATEGORY = "client_system_menu";

  /**
   * Menu item ids, used both when adding items and as switch cases in onMenuItemSelected, so each
   * must stay distinct.
   */
  private static final int MENU_REFRESH = 0;
  private static final int MENU_MORE = 1;
  private static final int MENU_HOME = 2;
  private static final int MENU_GET_PAPAYAS = 3;
  private static final int MENU_PRIA_DEMO = 4;
  private static final int MENU_WEINRE = 5;

  private static final int MENU_FEEDBACK = 6;

  private static final int MENU_BACKTOGAME = 7;
  /**
   * Stays null unless needCustomTitle() was true in onCreate, which is why setTitle checks it
   * before use.
   */
  protected TextView titleView;

  /**
   * Subclasses return a layout resource id to inflate into the title container; 0 leaves the
   * container empty.
   */
  protected int myLayout() {
    return 0;
  }

  /**
   * Inflated with a null root, so onCreate supplies the layout params when it nests this view
   * under the custom title bar.
   */
  protected View createContentView(Bundle savedInstanceState) {
    View rootView = getLayoutInflater().inflate(ResourceIds.layoutID("title"), null);
    ViewGroup titleContainer = (ViewGroup)rootView.findViewById(ResourceIds.id("title"));

    int layout = myLayout();
    if (layout != 0) {
      getLayoutInflater().inflate(layout, titleContainer);
    }
    return rootView;
  }

  @Override
  public void finish() {
    ActivityLauncher.onFinished(this);
    super.finish();
  }

  protected boolean needCustomTitle() {
    // A standalone activity has a null parent, so the instanceof test fails and a custom title is
    // used.
    return !(getParent() instanceof EntryActivity);
  }
  
  protected CharSequence getHintedTitle() {
    // Uses PapayaConfig.appLabel when the extra is missing or empty.
    CharSequence hintedTitle = getIntent().getStringExtra("hinted_title");
    return StringUtils.isEmpty(hintedTitle) ? PapayaConfig.appLabel : hintedTitle;
  }

  protected boolean isRouteDisplayed() {
    return false;
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registers with ActivityLauncher right after super.onCreate; the matching onResumed,
    // onPaused, onFinished and onDestroyed calls keep it informed through the rest of the
    // lifecycle.
    ActivityLauncher.onCreated(this);
    if (!needCustomTitle()) {
      setContentView(createContentView(savedInstanceState));
    }
    else {
      // Must run before setContentView, or Android throws; the inflated bar takes the place of the
      // system title.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      LinearLayout contentView = (LinearLayout)getLayoutInflater().inflate(ResourceIds.layoutID("content_notabbar"), null);
      titleView = (TextView)contentView.findViewById(ResourceIds.id("custom_title"));
      View view = createContentView(savedInstanceState);
      // Fill-parent params let the subclass content take the rest of contentView beside the custom
      // title.
      contentView.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
      setContentView(contentView);
      // Goes through the setTitle override, which copies the text into titleView found just above.
      setTitle(getHintedTitle());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning true lets the menu show; its items are rebuilt in onPrepareOptionsMenu each time
    // it opens.
    return true;
  }


  @Override
  public void onDestroy() {
    ActivityLauncher.onDestroyed(this);
    super.onDestroy();
  }


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    // Back never reaches super.onKeyDown; inside an EntryActivity handled stays false and the key
    // is reported as not consumed.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (!(getParent() instanceof EntryActivity)) {
        finish();
        handled = true;
      }
    }
    else {
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }


  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    int itemId = item.getItemId();
    switch (itemId) {
      case MENU_REFRESH:
        if (this instanceof WebActivity) {
          WebViewController controller = ((WebActivity)this).getWebViewController();
          // Reloads the newest history entry by freeing its web view and reopening its URL; the
          // event is tracked even when there is no entry, while non-web activities do nothing.
          PageHistory last = controller.getHistories().getLast();
          if (last != null) {
            last.freeWebView();
            last.openWebView(controller, last.getURL(), false);
          }
          StatsTracker.trackEvent(MENU_GA_CATEGORY, GA_ACTION_REFRESH, null, 0);
        }
        break;
      case MENU_HOME:
        if (!(getParent() instanceof EntryActivity)) {
          // Home is only acted on outside an EntryActivity; every tracked activity is closed
          // before the home link opens.
          ActivityLauncher.finishAllActivities();
          ActivityLauncher.openPRIALink(this, "static_home", "home");
          StatsTracker.trackEvent(MENU_GA_CATEGORY, GA_ACTION_HOME, null, 0);
        }
        break;
      case MENU_MORE:
        ActivityLauncher.openPRIALink(this, "static_more");
        break;
      case MENU_GET_PAPAYAS:
        ActivityLauncher.openPRIALink(this, "static_getpapayas");
        StatsTracker.trackEvent(MENU_GA_CATEGORY, GA_ACTION_PAPAYAS, null, 0);
        break;
      case MENU_PRIA_DEMO:
        ActivityLauncher.openPRIALink(this, "static_pria143");
        break;
      case MENU_FEEDBACK:
        ActivityLauncher.openPRIALink(this, "static_feedback");
        StatsTracker.trackEvent(MENU_GA_CATEGORY, GA_ACTION_FEEDBACK, null, 0);
        break;
      case MENU_WEINRE:
        // If the SDK string does not parse, the value falls back to 0, so the toast is shown.
        if (StringUtils.intValue(Build.VERSION.SDK, 0) < Build.VERSION_CODES.FROYO) {
          UiUtils.showToast("Remote debug requires OS 2.2+", Toast.LENGTH_LONG);
          break;
        }
        // The dialog appears only in a WebActivity; OK stores the edited address in the static
        // debugServer and then enables remote debugging.
        if (this instanceof WebActivity) {
          final WebActivity activity = (WebActivity)this;
          final EditText text = new EditText(this);
          text.setText(PapayaWebView.debugServer);
          new CustomDialog.Builder(this)
              .setTitle("Debug server address")
              .setView(text)
              .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                  PapayaWebView.debugServer = text.getText().toString();
                  activity.enableRemoteDebug();
                }
              })
              .show();
        }
        break;
      case MENU_BACKTOGAME:
        // Runs only while the game engine exists and a CanvasActivity is still tracked; NEW_TASK
        // is required because the start uses the application context, and the engine then receives
        // "onback".
        if (CanvasActivity.instance != null && CanvasActivity.instance.engine != null && ActivityLauncher.findActivity(CanvasActivity.class) != null) {
          Intent intent = new Intent(AppFacade.getApplicationContext(), CanvasActivity.class);
          intent.setAction(Intent.ACTION_MAIN);
          intent.addCategory(Intent.CATEGORY_LAUNCHER);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          AppFacade.getApplicationContext().startActivity(intent);
          CanvasActivity.instance.engine.call("onback", null);
        }
        break;
      default:
        // Unknown ids are only logged; the method still returns true.
        Logger.e("Unknown menu item id: %d", itemId);
    }
    return true;
  }


  @Override
  protected void onPause() {
    ActivityLauncher.onPaused(this);
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // On API level 11 and above no options menu is built
    menu.clear();
    // The SDK string is parsed directly; for "10" the result is 10, below HONEYCOMB (11), so the
    // menu is built.
    boolean honeycombOrLater = Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB;
    if (honeycombOrLater) {
      Logger.d("API Level is %d, abandon menu button", Integer.valueOf(Build.VERSION.SDK));
    }
    else {
      // Outside an EntryActivity, back-to-game replaces home while the engine runs; inside one, no
      // home item is added. Order values place refresh 0, home or back 1, papayas 2, feedback 3.
      if (!(getParent() instanceof EntryActivity)) {
        if (CanvasActivity.instance != null && CanvasActivity.instance.engine != null) {
          menu.add(0, MENU_BACKTOGAME, 1, ResourceIds.stringID("base_menu_10")).setIcon(ResourceIds.drawableID("menu_backtogame"));
        }
        else {
          menu.add(0, MENU_HOME, 1, ResourceIds.stringID("base_menu_0")).setIcon(ResourceIds.drawableID("menu_home_new"));
        }
      }
      else {
        if (CanvasActivity.instance != null && CanvasActivity.instance.engine != null) {
          menu.add(0, MENU_BACKTOGAME, 1, ResourceIds.stringID("base_menu_10")).setIcon(ResourceIds.drawableID("menu_backtogame"));
        }
      }

      menu.add(0, MENU_GET_PAPAYAS, 2, ResourceIds.stringID("base_menu_7")).setIcon(ResourceIds.drawableID("menu_6_new"));
      if (this instanceof WebActivity) {
        menu.add(0, MENU_REFRESH, 0, ResourceIds.stringID("base_menu_8")).setIcon(ResourceIds.drawableID("menu_refresh"));
      }
      menu.add(0, MENU_FEEDBACK, 3, ResourceIds.stringID("base_menu_9")).setIcon(ResourceIds.drawableID("menu_feedback"));
    }
    // Returns true even when the menu was left empty on Honeycomb and later.
    return true;
  }

  @Override
  protected void onResume() {
    ActivityLauncher.onResumed(this);
    super.onResume();
  }

  @Override
  public void setTitle(CharSequence title) {
    super.setTitle(title);
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  protected String title() {
    return null;
  }
}
