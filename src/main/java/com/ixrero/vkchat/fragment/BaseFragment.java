package com.ixrero.vkchat.fragment;

import org.holoeverywhere.app.Fragment;

/**
 * Base of the app's fragments; HoloEverywhere fragments need a HoloEverywhere host activity.
 */
public class BaseFragment extends Fragment {
}
