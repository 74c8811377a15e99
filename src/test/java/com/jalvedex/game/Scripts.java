package com.jalvedex.game;

import com.jalvedex.TestSupport;
import com.jalvedex.core.AppContext;
import com.jalvedex.core.ResourceCache;

import java.lang.reflect.Field;
import java.nio.charset.Charset;

import org.robolectric.shadows.ShadowLog;

/** The script the game cache hands the engine next, and what the runtime stand-in logged. */
final class Scripts {
    private Scripts() {
    }

    /** Makes the cache hold this script text, as if it were the bundled or downloaded script. */
    static void use(String... lines) throws Exception {
        Field data = ResourceCache.class.getDeclaredField("scriptData");
        data.setAccessible(true);
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append('\n');
        }
        data.set(AppContext.getGameCache(), lines.length == 0 ? null : text.toString().getBytes(Charset.forName("UTF-8")));
    }

    /** Whether the cache has no script check or download in flight. */
    static boolean checkEnded() throws Exception {
        Field request = ResourceCache.class.getDeclaredField("scriptUpdateRequest");
        request.setAccessible(true);
        return request.get(AppContext.getGameCache()) == null;
    }

    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jalvedex")) {
            if (item.msg.startsWith("script: ") && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    static void awaitLog(final String text) {
        TestSupport.await("script log: " + text, () -> logged(text));
    }
}
