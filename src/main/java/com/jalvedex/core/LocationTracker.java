/*
 * Keeps one process-wide best location, fed by the location providers, and pushes each accepted
 * fix to the registered callbacks. register subscribes this tracker to every enabled provider
 * whenever a new callback is added, and seeds the best fix with the providers' last known
 * locations. unregister drops the system subscription once no callbacks remain. pause remembers an
 * active callback so that resume can re-register it later. getAddress turns a location into one
 * comma-separated address string through the Geocoder.
 */
package com.jalvedex.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This class is used to track the mobile phone's best location from all the
 * providers. In addition, you can get the address from Lat/Lng by other utility
 * methods.
 * 
 */
public final class LocationTracker implements LocationListener {

  /**
   * One minute in milliseconds, used to build the five-minute freshness window.
   */
  private static final long MINUTE = 60 * 1000;
  private Location bestLocation;
  /**
   * Callbacks paused while they were registered; resume re-registers only these.
   */
  private ArrayList<LocationCallback> pausedListeners = new ArrayList<LocationCallback>(4);
  private ArrayList<LocationCallback> listeners = new ArrayList<LocationCallback>(4);
  /**
   * Created eagerly, so getInstance never returns null.
   */
  private static LocationTracker instance = new LocationTracker();
  
  public static LocationTracker getInstance() {
    return instance;
  }
  
  /**
   * Stores and broadcasts the fix; null is ignored.
   */
  private void onBestLocationChanged(Location location) {
    if (location != null) {
      bestLocation = location;
      location.getLatitude();
      location.getLongitude();
      for (int i = 0; i < listeners.size(); i++)
        listeners.get(i).onBestLocation(location);
    }
  }
  
  /**
   * The first non-null fix is always accepted. Later fixes must be at most five minutes old and
   * either at least as accurate as the current best, or replacing a best that is older than five
   * minutes. Example: with a best of 60 m accuracy that is 2 min old, a 30 m fix that is 1 min old
   * wins on accuracy. A 100 m fix wins only once the best is more than 5 min old.
   */
  private void updateLocation(Location newLocation) {
    if ((newLocation != null) && (bestLocation == null)) {
      onBestLocationChanged(newLocation);
    }else if(newLocation != null) {
      // compute the begin time for the relative location
      long now = (new Date()).getTime();
      long duration = MINUTE * 5; // skip location 5minuts ago
      long delta1 = now - newLocation.getTime(), delta2 = now - bestLocation.getTime();
      boolean newLocWithinTimeRange = delta1 <= duration;
      boolean bestLocWithinTimeRange = delta2 <= duration;
      boolean hasAccuracy = newLocation.hasAccuracy() || bestLocation.hasAccuracy();
      boolean moreAccurate = false;
      // A fix without accuracy never beats one that has it; when both have it, a tie counts as
      // more accurate.
      if (hasAccuracy) {
        if (newLocation.hasAccuracy() && !bestLocation.hasAccuracy())
          moreAccurate = true;
        else if (!(!newLocation.hasAccuracy() && bestLocation.hasAccuracy()) && newLocation.getAccuracy() <= bestLocation.getAccuracy())
          moreAccurate = true;
      }
      if (hasAccuracy && moreAccurate && newLocWithinTimeRange) {
        onBestLocationChanged(newLocation);
      }else if(newLocWithinTimeRange && !bestLocWithinTimeRange) {
        onBestLocationChanged(newLocation);
      }
    }
  }
  
  /**
   * Returns "" for a null location, when the Geocoder finds nothing, or on any exception.
   */
  public String getAddress(Location location) {
    String currentAddress = "";
    if (location != null) {
      Geocoder geocoder = new Geocoder(AppFacade.getApplicationContext(), Locale.getDefault());
      try
      {
        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        
        if (addresses.size() > 0) {
          int length = addresses.get(0).getMaxAddressLineIndex();
          for (int j = 0; j <= length; j++) {
            currentAddress += addresses.get(0).getAddressLine(j);
            if (j != length) 
              currentAddress += ", ";
          }
        }
      } catch (Exception e) {
        Logger.e(e, "Failed in getAddress");
      }
    }
    Logger.i("Map view get addess:%s", currentAddress);
    return currentAddress;
  }
  
  public String getCurrentAddress() {
    return getAddress(bestLocation);
  }
  
  public Location getPosition() {
    return bestLocation;
  }
  
  public void onLocationChanged(Location location) {
    updateLocation(location);
  }
  /**
   * Shows a message looked up by key whenever any provider is switched off.
   */
  public void onProviderDisabled(String provider) {
    ActivityLauncher.showInfo(AppFacade.getString("gps_dis"));
  }
  
  public void onProviderEnabled(String provider) {

  }
  
  public void onStatusChanged(String provider, int status, Bundle extras) {

  }
  
  /**
   * Only currently registered callbacks are remembered for resume, but unregister runs either way.
   */
  public void pause(LocationCallback listener) {
    if(listeners.indexOf(listener)!=-1&&pausedListeners.indexOf(listener)==-1)
      pausedListeners.add(listener);
    unregister(listener);
  }
  
  public synchronized void register(LocationCallback listener) {
    // Duplicate registrations are ignored; a resumed callback loses its paused mark.
    if(listeners.indexOf(listener)==-1) {
      if(pausedListeners.indexOf(listener)!=-1)
        pausedListeners.remove(listener);
      
      listeners.add(listener);
      LocationManager mgr = (LocationManager) AppFacade.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
      // Called before seeding, so the callback is told to resume before any last-known fix is
      // pushed to it.
      listener.resumeMyLocation();
      List<String> locationProviders = mgr.getProviders(true);
      for (int i = 0; i < locationProviders.size(); i++) {
        String provider = locationProviders.get(i);
        if(mgr.isProviderEnabled(provider)) {
          updateLocation(mgr.getLastKnownLocation(provider));
        }
        // Zero minimum time and distance ask the provider for every update it produces.
        mgr.requestLocationUpdates(provider, 0, 0, this);
      }
    }
  }
  
  /**
   * Has no effect for callbacks that were not paused while registered.
   */
  public void resume(LocationCallback listener) {
    if(pausedListeners.indexOf(listener)!=-1)
      register(listener);
  }
  
  public synchronized void unregister(LocationCallback listener) {
    listeners.remove(listener);
    try {
      // System updates stop only when the last callback leaves; failures here are swallowed.
      if(listeners.isEmpty()) {
        LocationManager mgr = (LocationManager) AppFacade.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        mgr.removeUpdates(this);  
      }
    } catch (Exception e) {
      
    }    
  }
}
