/*
 * Starts HTTP requests, social queries, achievement requests and system notifications for the
 * script engine and hands each result back to a script func. Every start method numbers its item
 * from the shared idCounter, keeps it in a pending list and returns the id, which cancel, find and
 * popNotitification take. Result listeners do not call the script directly; they post a task with
 * UiUtils.post that locks the engine, then this manager, checks that the item is still pending,
 * calls func with {id, status, data, param} (status 1 on success, 0 on failure) and removes it.
 * The static helpers convert between script values and org.json values or URI text.
 */
package com.jalvedex.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalvedex.game.GameEngine;
import com.jalvedex.game.ObjNative;
import com.jalvedex.game.ResumeGameService;
import com.jalvedex.social.PPYSocialQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RequestManager
{
    GameEngine                  engine;
    /**
     * Pending HTTP requests; a request leaves the list on its callback or on cancel, and the
     * callbacks ignore any request that is no longer here.
     */
    private ArrayList<HttpRequest> requests = new ArrayList<HttpRequest>(10);
    private ArrayList<SocialQueryRequest> queries = new ArrayList<SocialQueryRequest>(10);
    /**
     * Package-private: AchievementFailureCallback and AchievementJsonSuccess check and remove
     * entries here through their host.
     */
    ArrayList<GameAchievementRequest> achievements   = new ArrayList<GameAchievementRequest>(10);
    // notification id, func which need to call in service, func param
    private ArrayList<PendingCallback> notifications = new ArrayList<PendingCallback>(10);
    private HttpConnectionListener requestListener     = new HttpConnectionListener();
    private SocialQueryDelegate    queryListener   = new SocialQueryDelegate();
    private AchievementCallbacks    achievementHandler = new AchievementCallbacks(this);
    /**
     * One counter for every kind of item, so ids do not collide across lists; it is incremented
     * before use, so real ids start at 1 and 0 can signal failure in addQuery and addNotification.
     */
    int                         idCounter  = 0;
    
    public RequestManager(GameEngine engine)
    {
        this.engine = engine;
    }
    
    /**
     * Recursively turns a script value into something org.json can hold: List to JSONArray, Map to
     * JSONObject with keys decoded as UTF-8, byte[] to String, null to JSONObject.NULL, anything
     * else unchanged. For example, a map from the bytes of "k" to the list [1, null] becomes
     * {"k":[1,null]}.
     */
    public static Object java2jsonValue(Object value)
    {
        Object result = value;
        
        if (value instanceof List)
        {
            JSONArray array = new JSONArray();
            result = array;
            List list = (List)value;
            for (Object item: list)
                array.put(java2jsonValue(item));
        }
        else if (value instanceof Map)
        {
            JSONObject object = new JSONObject();
            result = object;
            Map map = (Map)value;
            for (Object key: map.keySet())
            {
                try
                {
                    Object val = java2jsonValue(map.get(key));
                    String k   = StringUtils.utf8_decode(key);
                    object.put(k, val);
                }
                catch (Exception e)
                {
                    // A map entry whose conversion or put throws is printed and skipped; the rest
                    // of the object is still built.
                    e.printStackTrace();
                }
            }
        }
        else if (value instanceof byte[])
            result = StringUtils.utf8_decode(value);
        else if (value == null)
            result = JSONObject.NULL;
        
        return result;
    }
    
    /**
     * Goes the other way with some loss: objects become HashMaps and arrays Vectors, strings and
     * keys are UTF-8 encoded, JSONObject.NULL becomes null, booleans become 1 or 0, and every
     * number goes through intValue, so {"n":3.9,"ok":true} maps n to 3 and ok to 1.
     */
    public static Object json2java(Object value)
    {
        Object result = value;
        if (value instanceof JSONObject)
        {
            JSONObject object = (JSONObject) value;
            HashMap map  = new HashMap(object.length());
            result = map;
            // names() is null for an empty object, which leaves the map empty.
            JSONArray names = object.names();
            if (names != null)
            {
                for (int i = 0; i < names.length(); ++i)
                {
                    String key = names.optString(i);
                    Object val = json2java(object.opt(key));
                    map.put(StringUtils.utf8_encode(key), val);
                }
            }
        }
        else if (value instanceof JSONArray)
        {
            JSONArray array = (JSONArray) value;
            Vector vector   = new Vector(array.length());
            result = vector;
            for (int i = 0; i < array.length(); ++i)
            {
                vector.add(json2java(array.opt(i)));
            }
        }
        else if (value instanceof Number)
            result = ((Number)value).intValue();
        else if (value == JSONObject.NULL)
            result = null;
        else if (value instanceof Boolean)
            result = ((Boolean)value).booleanValue() ? 1 : 0;
        else if (value instanceof String)
            result = StringUtils.utf8_encode((String)value);

        return result;
    }

    /**
     * Serializes a script value to JSON text; any failure yields the empty string instead of an
     * exception. A List holding 1 and "a" becomes [1,"a"].
     */
    public static String jsonDumps(Object value)
    {
        String result = "";
        try
        {
            result = valueToString(java2jsonValue(value));
        }
        catch (Exception ex)
        {
        }
        return result;
    }

    /**
     * Parses JSON text into script values, choosing the parser by the first non-blank character;
     * null input, bad syntax or any other exception is logged and gives null.
     */
    public static Object jsonString2java(String value)
    {
        Object result = null;
        try
        {
            value = value.trim();
            if (value.startsWith("{"))
            {
                JSONObject json = new JSONObject(value);
                result = json2java(json);
            }
            else if (value.startsWith("["))
            {
                JSONArray json = new JSONArray(value);
                result = json2java(json);
            }
            else
            {
                // base type
                value = "[" + value + "]";
                // A bare scalar is wrapped so the array parser accepts it: "42" becomes "[42]" and
                // yields 42, "true" yields 1, and empty text becomes "[]" and yields null.
                JSONArray json = new JSONArray(value);
                result = json2java(json.opt(0));
            }
        }
        catch (Exception ex)
        {
            Logger.w("Failed to convert json to script object: " + ex);
        }
        return result;

    }
    
    /**
     * Percent-decodes with Uri.decode; byte[] input is first read as UTF-8, any other object goes
     * through toString, and null stays null.
     */
    static public String uri_decode(Object obj) 
    {
    	if(obj == null) {
    		return null;
    	} else if(obj instanceof byte[]) {
    		String utf8_str = StringUtils.utf8_decode(obj);
    		return Uri.decode(utf8_str);
    	} else {
    		return Uri.decode(obj.toString());
    	}
    }
    
    /**
     * Percent-encodes a value the same way; a Map becomes a query string with each key and value
     * encoded on its own, e.g. {a: "x y"} gives a=x%20y.
     */
    static public String uri_encode(Object obj) 
    {
    	String ret = null;
    	if(obj == null) {
    		ret = null;
    	} else if(obj instanceof byte[]) {
    		String utf8_str = StringUtils.utf8_decode(obj);
    		ret = Uri.encode(utf8_str);
    	} else if(obj instanceof Map) {
    		Map<?, ?> map = (Map<?, ?>) obj;
    		StringBuilder builder = new StringBuilder();
    		int i = 0;
    		for(Object key: map.keySet()) {
    			builder.append(uri_encode(key)).append('=').append(uri_encode(map.get(key)));
    			// Counts entries so '&' goes between pairs and never after the last; pair order
    			// follows the map's iteration order, and a null key or value is appended as the
    			// text null.
    			if(i < map.size() - 1) {
    				builder.append('&');
    			}
    			i++;
    		}
    		ret = builder.toString();
    	} else {
    		ret = Uri.encode(obj.toString());
    	}
    	return ret;
    }
    
    /**
     * Renders one org.json value as JSON text. The equals(null) test catches JSONObject.NULL,
     * which reports itself equal to null; numbers go through numberToString, so 2.0 prints as 2,
     * and any other object is quoted as a string.
     */
    public static String valueToString(Object value) throws JSONException
    {
        if (value == null || value.equals(null))
            return "null";
        if (value instanceof Number)
            return JSONObject.numberToString((Number) value);
        if (value instanceof Boolean || value instanceof JSONObject
            || value instanceof JSONArray)
            return value.toString();
        return JSONObject.quote(value.toString());
    }
    
    /**
     * Receives social query results and forwards them to the script through the posted-task
     * pattern; a failed cast to SocialQueryRequest or any failure in posting is caught and only
     * logged.
     */
    final class SocialQueryDelegate implements PPYSocialQuery.QueryDelegate
    {
    	@Override
    	public void onQueryFailed(PPYSocialQuery query, String errorDesc) {
        	try
        	{
        		final SocialQueryRequest request = (SocialQueryRequest)query;
    		
	    		UiUtils.post(new Runnable() {
	    		
	    			@Override
	    			public void run() {
	    				synchronized (engine)
	    				{
	    					synchronized (RequestManager.this)
	    					{
	    						// A query already answered is gone from the list, so a repeated
	    						// delivery calls nothing.
	    						if (queries.contains(request))
	    						{
	    							if (request.func != null)
	    								engine.callfunc(request.func, new Object[] {request.id, 0, null, request.param});
	    							queries.remove(request);
	    						}
	    					}
	    				}
	    			}
	    		});
        	}
        	catch (Exception e)
        	{
        		Logger.w("Failed to invoke query failed: " + e);
        	}
    	}

    	@Override
    	public void onQueryResponse(PPYSocialQuery query, JSONObject returnedJsonObject) {
        	try
        	{
        		final SocialQueryRequest request = (SocialQueryRequest)query;
        		// Converted before posting, so the posted task only has to call the func with
        		// ready script values.
        		final Object json = RequestManager.json2java(returnedJsonObject);
        	
	    		UiUtils.post(new Runnable() {
	    		
	    			@Override
	    			public void run() {
	    				synchronized (engine)
	    				{
	    					synchronized (RequestManager.this)
	    					{
	    						if (queries.contains(request))
	    						{
	    							if (request.func != null)
	    								engine.callfunc(request.func, new Object[] {request.id, 1, json, request.param});
	    							queries.remove(request);
	    						}
	    					}
	    				}
	    			}
	    		});
        	}
        	catch (Exception e)
        	{
        		Logger.w("Failed to invoke query callback: " + e);
        	}
    	}
    }
    /**
     * Delegate shared by every HTTP request started here; like the query delegate it defers the
     * work to a task posted with UiUtils.post and reports only requests still in the list, so a
     * request removed by cancel gets no callback.
     */
    final class HttpConnectionListener extends UrlConnection.AbstractDelegate
    {
        @Override
        public final void connectionFailed(UrlConnection connection, int arg)
        {
            Logger.i("connection failed: " + connection.getRequest().getUrl());
        	try
        	{
        		final HttpRequest request = (HttpRequest) connection.getRequest();
	            UiUtils.post(new Runnable() {
	                
	                @Override
	                public void run() {
	                    // Engine before manager, the same order as the other posted callbacks.
	                    synchronized (engine)
	                	{
	                		synchronized (RequestManager.this)
	                		{
	                			if (requests.contains(request))
	                			{
	                				if (request.func != null)
				                        engine.callfunc(request.func, new Object[] {request.id, 0, null, request.param});
	                				requests.remove(request);
	                			}
	                		}
	                	}
	                }
	            });
        	}
        	catch (Exception e)
        	{
        		Logger.w("Failed to invoke request failed callback: " + e);
        	}
        }

        @Override
        public final synchronized void connectionFinished(final UrlConnection connection)
        {
        	try
        	{
        		final HttpRequest request = (HttpRequest) connection.getRequest();

	        	UiUtils.post(new Runnable() {
	                @Override
	                public void run() {
	                	synchronized (engine)
	                	{
	                		synchronized (RequestManager.this)
	                		{
	                			if (requests.contains(request))
	                			{
	                				if (request.func != null)
	                				{
	                					// The body is read only when a func will receive it; with
	                					// parseJson set it is decoded as UTF-8 and parsed, and a
	                					// body that fails to parse arrives as null while the
	                					// status stays 1; otherwise the raw bytes are passed.
	                					byte[] data = connection.getData();
				                        if (request.parseJson)
				                        {
				                        	String str = ImageUtils.decodeData(data, "UTF-8");
				                            Object json = jsonString2java(str);
				                            engine.callfunc(request.func, new Object[] {request.id, 1, json, request.param});
				                        }
				                        else
				                            engine.callfunc(request.func, new Object[] {request.id, 1, data, request.param});
	                				}
			                        requests.remove(request);
	                			}
	                		}
	                	}
	                }
	            });
        	}
        	catch (Exception e)
        	{
        		Logger.w("Failed to invoke request callback: " + e);
        	}
        }

    }
    
    /**
     * Registers the request before asking for the list, so the posted callback finds it pending
     * when the result reaches achievementHandler; returns the id that callback will carry.
     */
    public final synchronized int listAchievements(ObjNative func, Object param) {
		idCounter++;
		GameAchievementRequest request = new GameAchievementRequest(achievementHandler);
		request.id    = idCounter;
		request.func  = func;
		request.param = param;
		achievements.add(request);
		request.getAchievementList();
		return request.id;
    }

    /**
     * Same registration as listAchievements, then asks to unlock the given achievement type; the
     * outcome arrives through achievementHandler with this id.
     */
    public final synchronized int unlockAchievements(int achievementType, ObjNative func, Object param) {
		idCounter++;
        GameAchievementRequest request = new GameAchievementRequest(achievementHandler);
        request.id    = idCounter;
        request.func  = func;
        request.param = param;
        achievements.add(request);
		request.unlock(achievementType);
		return request.id;
    }

    /**
     * Starts a plain HttpRequest with no body, resolving the URL through GameConfig.url; the
     * delegate is set before start so the completion is routed to requestListener.
     */
    public final synchronized int add(String url, boolean parseJson, ObjNative func, Object param)
    {
    	idCounter++;
    	HttpRequest request = new HttpRequest(idCounter, GameConfig.url(url), parseJson, func, param);
        request.setDelegate(requestListener);
        
        requests.add(request);
        request.start(false);
        return request.id;
    }
    /**
     * Same as the previous overload but also passes mode, which the other overload leaves at 0.
     */
    public final synchronized int add(String url, boolean parseJson, ObjNative func, int mode, Object param)
    {
    	idCounter++;
    	HttpRequest request = new HttpRequest(idCounter, GameConfig.url(url), parseJson, func, mode, param);
        request.setDelegate(requestListener);
        requests.add(request);
        request.start(false);
        return request.id;
    }

    /**
     * Posts a map of byte[] fields with the session id required; parseJson is fixed to false, so
     * the func receives the raw response.
     */
    public final synchronized int addPost(String url, Object data, ObjNative func, Object param)
    {
    	idCounter++;
        HttpPostRequest request = new HttpPostRequest(idCounter, GameConfig.url(url), func, data, param);
        request.setDelegate(requestListener);
        request.setRequireSid(true);
        
        requests.add(request);
        request.start(false);
        return request.id;
    }
    
    /**
     * Posts either a raw byte[] body or a map of fields turned into strings, without the session
     * id requirement that the other overload sets.
     */
    public final synchronized int addPost(String url, boolean parseJson, ObjNative func, Object data, int mode, Object param)
    {
    	idCounter++;
    	HttpPostRequest request = new HttpPostRequest(idCounter, GameConfig.url(url), parseJson, func, data, mode, param);
        request.setDelegate(requestListener);
        
        requests.add(request);
        request.start(false);
        return request.id;
    }

    /**
     * Sends a social query whose JSON body is params converted by java2jsonValue plus an "api"
     * entry naming the action, which replaces any "api" key in params. Any exception returns 0;
     * the counter has already moved, so that id is simply never used.
     */
    public final synchronized int addQuery(String action, Map params, ObjNative func, Object param) {
    	try {
			idCounter++;
			JSONObject obj;
			if(params != null) {
			    obj = (JSONObject)java2jsonValue(params);
			} else {
			    obj = new JSONObject();
			}
			obj.put("api", action);
			SocialQueryRequest request = new SocialQueryRequest(obj, queryListener);
			request.id = idCounter;
			request.func = func;
			request.param = param;
			queries.add(request);
			// Registered in queries before submission, so the delegate's contains check finds it.
			SocialManager.getInstance().submitQuery(request);
			return request.id;
		} catch(Exception e) {
			return 0;
		}
    }
    
    /**
     * Schedules a notification after timeout seconds, e.g. timeout 5 waits 5000 ms. The pending
     * callback is stored at once and its id returned; if popNotitification or clearNotifications
     * removes it before the delay ends, nothing is shown. The icon argument is used as the
     * Notification defaults bits, and iconType picks the small icon: 1 and 2 select their own
     * drawables, anything else the third.
     */
    public final synchronized int addNotification(final String title, final String description, final int icon,
            final int iconType, final long timeout, ObjNative func,Object param) {
        try {
            idCounter++;
            final PendingCallback pending = new PendingCallback();
            pending.id = idCounter;
            pending.func = func;
            pending.param = param;
            notifications.add(pending);
            // A daemon timer, so a delay still waiting does not keep the process alive.
            final Timer timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Shown only while the callback is still pending; the tap pops it.
                    PendingCallback callback;
                    // Only the membership test is locked; building and posting the notification
                    // happens outside the manager lock.
                    synchronized (RequestManager.this) {
                        callback = notifications.contains(pending) ? pending : null;
                    }
                    if (callback != null) {
                        Notification notification = new Notification();
                        if (iconType == 1) {
                            notification.icon = ResourceIds.drawableID("ppy_notification_i", false);
                        } else if (iconType == 2) {
                            notification.icon = ResourceIds.drawableID("ppy_notification_e", false);
                        } else {
                            notification.icon = ResourceIds.drawableID("ppy_notification_s", false);
                        }
                        notification.when = System.currentTimeMillis();
                        notification.defaults = icon;
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        if ((icon & Notification.DEFAULT_LIGHTS) > 0 || notification.defaults == Notification.DEFAULT_ALL)
                            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                        Intent intent = new Intent(AppFacade.getApplicationContext(), ResumeGameService.class);
                        // A unique data URI keeps each Intent distinct, so with request code 0 and
                        // FLAG_UPDATE_CURRENT a new notification gets its own PendingIntent rather
                        // than rewriting the extras of an earlier one.
                        Uri data = Uri.parse("test://" + System.currentTimeMillis());
                        intent.setData(data);
                        // The extra carries the pending id, the same key popNotitification looks
                        // up.
                        intent.putExtra("notification_id", callback.id);
                        PendingIntent pendingIntent = PendingIntent.getService(AppFacade.getApplicationContext(), 0,
                                intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        notification.setLatestEventInfo(AppFacade.getApplicationContext(), title, description,
                                pendingIntent);
                        NotificationManager manager = (NotificationManager) AppFacade.getApplicationContext()
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        // The notification id equals the callback id, so each pending callback
                        // owns one notification slot.
                        manager.notify(callback.id, notification);
                    }
                    // The timer runs this one task, so its thread ends with it.
                    timer.cancel();
                }
            }, timeout*1000);
            return pending.id;
        } catch (Exception ex) {
            Logger.w(ex,"failed in showNotification");
            return 0;
        }
    }
    /**
     * Shows the notification at once, with the same icon and defaults rules as the delayed
     * overload; the callback is stored before notify, so it is already pending when the
     * notification is posted.
     */
    public final synchronized int addNotification(String title, String description, int icon, int iconType,
             ObjNative func, Object param) {
        try {
            idCounter++;
            Notification notification= new Notification();
            if(iconType==1){
                notification.icon=ResourceIds.drawableID("ppy_notification_i",false);
            }else if(iconType==2){
                 notification.icon=ResourceIds.drawableID("ppy_notification_e",false);
            }else{
                 notification.icon=ResourceIds.drawableID("ppy_notification_s",false); 
            }
            notification.when=System.currentTimeMillis();
            notification.defaults=icon;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            if ((icon & Notification.DEFAULT_LIGHTS) > 0 || notification.defaults == Notification.DEFAULT_ALL)
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;

            PendingCallback pending = new PendingCallback();
            pending.id = idCounter;
            pending.func = func;
            pending.param = param;
            notifications.add(pending);
            Intent intent = new Intent(AppFacade.getApplicationContext(), ResumeGameService.class);
            Uri data = Uri.parse("test://" + System.currentTimeMillis());
            intent.setData(data);
            intent.putExtra("notification_id", pending.id);
            PendingIntent pintent = PendingIntent.getService(AppFacade.getApplicationContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(AppFacade.getApplicationContext(), title, description, pintent);
            NotificationManager notiManager = (NotificationManager) AppFacade.getApplicationContext().getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notiManager.notify(pending.id, notification);
            return pending.id;
        } catch (Exception ex) {
            Logger.w(ex,"failed in showNotification");
            return 0;
        }
    }
    /**
     * Cancels only HTTP requests; ids from queries, achievements or notifications return false.
     * Removing the request makes any later listener callback skip it, so its func is not called.
     */
    public final synchronized boolean cancel(int callbackId)
    {
    	HttpRequest request = find(callbackId);
    	if (request != null)
    	{
    		request.cancel();
    		requests.remove(request);
    		return true;
    	}
    	return false;
    }
    
    public final synchronized void clearNotifications() {
        // Drops every pending notification callback; delayed notifications not yet shown are then
        // never posted, and their funcs and params are no longer touched.
        notifications.clear();
    }
    
    /**
     * Linear scan of pending HTTP requests; returns the first with the id, or null once it has
     * completed or been cancelled.
     */
    public final synchronized HttpRequest find(int requestId)
    {
        for (int i = 0; i < requests.size(); ++i)
        {
            HttpRequest item = requests.get(i);
            if (item.id == requestId)
                return item;
        }
        return null;
    }
    
    public final synchronized Notification getNotification() {

        return null;
    }
    public final synchronized int getNotificationDealy() {

        return 0;
    }
    public final synchronized int getNotificationId() {

        return 0;
    }
    /**
     * Removes and returns the pending callback with this id, or null if it was never added or was
     * already popped, so each id can be popped once; removal also stops a delayed notification
     * from showing.
     */
    public final synchronized PendingCallback popNotitification(int callbackId) {
        for (int i = 0; i < notifications.size(); ++i) {
            PendingCallback item = notifications.get(i);
            if (item.id == callbackId) {
                item = notifications.remove(i);
                return item;
            }
        }
        return null;
    }
    
    /**
     * Passes the func and param of every pending item in all four lists to engine.touchobj; items
     * already answered or cancelled have left their lists and are skipped.
     */
    public final synchronized void touchCallbacks()
    {
        for (int i = 0; i < requests.size(); ++i)
        {
            HttpRequest request = requests.get(i);
            if (request.func != null)
                engine.touchobj(request.func);
            if (request.param!= null)
				engine.touchobj(request.param);
        }
        
        for (int i = 0; i < queries.size(); ++i)
        {
            SocialQueryRequest request = queries.get(i);
            if (request.func != null)
                engine.touchobj(request.func);
            if (request.param != null)
                engine.touchobj(request.param);
        }

        for (int i = 0; i < achievements.size(); ++i) {
			GameAchievementRequest request = achievements.get(i);
			if (request.func != null) {
				engine.touchobj(request.func);
			}
			if (request.param != null) {
				engine.touchobj(request.param);
			}
		}

        for (int i = 0; i < notifications.size(); ++i) {
            PendingCallback pending = notifications.get(i);
            if (pending.func != null)
                engine.touchobj(pending.func);
            if (pending.param!= null)
                engine.touchobj(pending.param);
        }
    }
}
