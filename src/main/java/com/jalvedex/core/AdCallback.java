/*
 * Declares the callbacks an implementer receives for display ads, featured apps, offer points,
 * video playback, downloads and focus changes. It also has a wrap hook that returns a GL object
 * and a notice when a PList parse finishes. Award, spend and update points, display ads and
 * featured apps each report through a success method and a matching Failed method that carries an
 * error string.
 */
package com.jalvedex.core;

import android.view.View;

import javax.microedition.khronos.opengles.GL;

public interface AdCallback {
    public GL wrap();
    public void onPListParseDone(PList data, PListParser.ParseListener listener);
    public void earnedTapPoints(int points);
    public void getAwardPointsResponse(String currencyName, int points);
    public void getAwardPointsResponseFailed(String error);
    public void getDisplayAdResponse(View content);
    public void getDisplayAdResponseFailed(String error);
    public void getFeaturedAppResponse(AdItem appInfo);
    public void getFeaturedAppResponseFailed(String error);
    public void getSpendPointsResponse(String currencyName, int points);
    public void getSpendPointsResponseFailed(String error);
    public void getUpdatePoints(String currencyName, int points);
    public void getUpdatePointsFailed(String error);
    public void onDownLoad(AppDownload action );
    public void videoComplete();
    public void videoError(int errorCode);
    public void videoReady();
    public void onFocusGain();
    public void onFocusLost();
}
