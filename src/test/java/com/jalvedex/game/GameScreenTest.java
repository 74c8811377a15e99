package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.AppFacade;
import com.jalvedex.core.ResourceCache;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    @Test
    public void smoke() throws Exception {
        Field f = ResourceCache.class.getDeclaredField("scriptData");
        f.setAccessible(true);
        f.set(AppContext.getGameCache(), ("showAlert [1 \"Hello\" 0 \"OK\" \"Later\"]\n"
            + "addMenuItem \"Play\" @onPlay null\n"
            + "addMenuItem \"More\" null null\n"
            + "addSubMenuItem 1 \"Help\" @onHelp\n"
            + "openOptionsMenu\n").getBytes("UTF-8"));
        ActivityController<CanvasActivity> c = Robolectric.buildActivity(CanvasActivity.class).setup();
        CanvasActivity a = c.get();
        TestSupport.idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jalvedex")) System.out.println("LOG " + item.msg);
        System.out.println("dialog " + ShadowDialog.getLatestDialog());
        Menu menu = shadowOf(a).getOptionsMenu();
        System.out.println("menu " + menu + " " + (menu == null ? 0 : menu.size()));
        if (menu != null) for (int i = 0; i < menu.size(); i++) System.out.println("item " + menu.getItem(i).getTitle() + " " + menu.getItem(i).hasSubMenu());
        shadowOf(a).clickMenuItem(0);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jalvedex")) if (item.msg.startsWith("script")) System.out.println("LOG " + item.msg);
    }
}
