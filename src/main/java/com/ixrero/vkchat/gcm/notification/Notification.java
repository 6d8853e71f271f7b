/*
 * Base type for push notifications: subclasses override setData to parse an incoming Bundle and
 * fill the title, subtitle, large icon, activity class to launch and its extras, which callers
 * then read back through the getters.
 */
package com.ixrero.vkchat.gcm.notification;

import android.graphics.Bitmap;
import android.os.Bundle;

public abstract class Notification {

    protected String title;
    protected String subtitle;
    protected Bundle extras;
    protected Class intentClass;
    protected Bitmap largeIcon;


    public Bitmap getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
    }

    /**
     * Does nothing here; subclasses call it first and then fill the fields, which stay null until
     * set.
     */
    public void setData(Bundle incomingData) {

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public Class getIntentClass() {
        return intentClass;
    }

    public void setIntentClass(Class intentClass) {
        this.intentClass = intentClass;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }
}
