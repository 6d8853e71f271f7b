/*
 * Base fragment that requires its host activity to implement OnNavigationPressedListener and keeps
 * that activity as the listener for subclasses; attaching to any other activity throws.
 */
package com.ixrero.vkchat.fragment;

import org.holoeverywhere.app.Activity;

public class NavigationalRoboFragment extends BaseFragment {

    public interface OnNavigationPressedListener {
        public void onNextButtonPressed();
    }

    protected OnNavigationPressedListener onNavigationPressedListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onNavigationPressedListener = (OnNavigationPressedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnNavigationPressedListener");
        }
    }
}
