package com.ixrero.vkchat.activity;

import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.Activity;

/**
 * Base of every screen: a HoloEverywhere activity, so its fragments attach, whose Up button goes
 * back.
 */
public class CompatRoboActivity extends Activity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like Back, closing this screen rather than opening a parent. Other items go
        // to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
