/*
 * Drives a wallpaper's GameEngine on its own thread for as long as the service holds an engine.
 * Until the GL thread is unpaused, visible and has a non-empty surface, it waits in one-second
 * sleeps. After that, each pass ticks the engine, sleeps until the time next_timer returns, then
 * runs the engine's due timers. The loop ends once service.engine becomes null.
 */
package com.jalvedex.core;

import com.jalvedex.game.GameEngine;
import com.jalvedex.gamesdk.wallpaper.GameWallpaperService;

public final class TickThread extends Thread {
    private long lastTickTime=0;
    private GameWallpaperService service;

    public TickThread(GameWallpaperService service) {
        this.service = service;
    }

    public final void run() {
        Logger.w("tickthread start");

        while (service.engine != null) {
            if(service.wallpaperEngine==null||service.wallpaperEngine.glThread ==null ||
                    service.wallpaperEngine.glThread.paused||!service.wallpaperEngine.glThread.hasSurface||
                    !service.wallpaperEngine.glThread.visible||service.wallpaperEngine.glThread.width==0||
                    service.wallpaperEngine.glThread.height==0) {
                Logger.w("waiting");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                }
                continue;
            }
            // Read once a pass: another thread may set it to null meanwhile.
            GameEngine engine = service.engine;
            if (engine == null)
                break;
            engine.tick();
            yield();

            // Example: if the last tick ended at 1000 ms, the target is 1050. If next_timer
            // returns 1050 and it is now 1020, the thread sleeps 30 ms. A time already past still
            // sleeps 1 ms.
            long next_time = lastTickTime + 50;                        //设置定时器的频率
            long systime = engine.next_timer(next_time);  //找到下一个定时器
            long left_time = systime - System.currentTimeMillis();          //计算下一个定时器离当前多久
            try {
                sleep(Math.max(1, left_time));                            //停掉这么一会儿
            } catch (InterruptedException ie) { }
            // Taken after the sleep, so the next 50 ms target counts from when these timers run.
            lastTickTime = System.currentTimeMillis();
            engine.run_timer(lastTickTime);                               //解决那个定时器
        }


        Logger.w("tickthread end");
    }
}
