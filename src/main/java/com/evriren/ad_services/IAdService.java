/*
 * Contract each ad network backend meets: banners placed by unit id and pixel rect, rewarded video
 * load, check and show, lifecycle hooks, and one listener for results.
 */
package com.evriren.ad_services;

import android.content.Intent;

// Common interface for ads services implementation
public interface IAdService {

    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean showBanner(String unitId, int xPos, int yPos, int w, int h);
    boolean hideBanner(String unitId);

    void loadVideo(String unitId);
    boolean hasAd(String unitId);
    boolean show(String unitId);
    void addAdServiceListener(IAdServiceListener listener);

    void doAction(String action);
    void resume();
    void pause();
    void destroy();

    void setAdvertisingId(String value);

    AdServiceType getType();
}
