/*
 * Posts newsfeed entries through PPYSocial and routes their outcome back to a script callback. add
 * gives each post an id, keeps it pending and submits it directly when already on the main thread,
 * otherwise through UiUtils.runInHandlerThread. The delegate methods receive the post back as an
 * OfferItem and defer to a task posted with UiUtils.post, which locks the engine and then this
 * manager, calls the func with {id, status, param} and drops the post. touchCallbacks walks only
 * posts still pending.
 */
package com.jalvedex.core;

import com.jalvedex.game.GameEngine;
import com.jalvedex.game.ObjNative;
import com.jalvedex.social.PPYSocial;

import java.util.ArrayList;

public final class NewsfeedManager implements ItemDelegate
{
    GameEngine               engine;
    private ArrayList<NewsfeedPost> newsfeeds = new ArrayList<NewsfeedPost>(10);
    /**
     * Pre-incremented in add, so the first id handed out is 10001.
     */
    private int                  idCounter = 10000;
    
    public NewsfeedManager(GameEngine engine)
    {
        this.engine = engine;
    }
    
    @Override
    public final synchronized void onNewsfeedFailed(OfferItem prop, final int errorCode, String errorMessage)
    {
        final NewsfeedPost feed = (NewsfeedPost) prop;
        UiUtils.post(new Runnable() {
            
            @Override
            public void run() {
                // Engine first, then this manager, the same lock order the other posted result
                // callbacks use.
                synchronized (engine)
            	{
            		synchronized (NewsfeedManager.this)
            		{
                        // Failure is reported as status -1 and success as 1, and the func gets
                        // three arguments with no data slot.
                        if (feed.func != null)
                            engine.callfunc(feed.func, new Object[] {feed.id, -1, feed.param});
	            		newsfeeds.remove(feed);
            		}
            	}
            }
        });
    }
    
    @Override
    public final synchronized void onNewsfeedFinished(OfferItem prop)
    {
        final NewsfeedPost feed = (NewsfeedPost) prop;
        UiUtils.post(new Runnable() {
            
            @Override
            public void run() {
            	synchronized (engine)
            	{
            		synchronized (NewsfeedManager.this)
            		{
                        if (feed.func != null)
                            engine.callfunc(feed.func, new Object[] {feed.id, 1, feed.param});
	            		newsfeeds.remove(feed);
            		}
            	}
            }
        });
    }
    
    public final synchronized int add(String caption, String message, int icon, ObjNative func, Object param)
    {
        idCounter++;
        final NewsfeedPost feed = new NewsfeedPost(caption, message, icon, this);
        feed.id    = idCounter;
        feed.func  = func;
        feed.param = param;
        // Stored before submission so the post stays pending, and is touched by touchCallbacks,
        // until a delegate method removes it.
        newsfeeds.add(feed);
        if (UiUtils.isMainThread())
        {
            PPYSocial.postNewsfeed(engine.context, feed);
        }
        else
        {
            UiUtils.runInHandlerThread(new Runnable() {
                
                @Override
                public void run() {
                    PPYSocial.postNewsfeed(engine.context, feed);
                }
            });
        }
        return idCounter;
    }
    
    public final synchronized void touchCallbacks()
    {
        for (int i = 0; i < newsfeeds.size(); ++i)
        {
            NewsfeedPost feed = newsfeeds.get(i);
            if (feed.func != null)
                engine.touchobj(feed.func);
            if (feed.param != null)
                engine.touchobj(feed.param);
        }
    }
}
