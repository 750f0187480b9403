package com.stfalcon.zalraria.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalraria.R;

public class NavigationUtils {
    /** Log tag. */
    private static final String LOG_TAG = "zalraria_nav_utils";

    /** Sets the navigation drawer indicator as the up indicator on first-level screens. */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void setNavigationSettings(boolean first, Activity act) {
        // Does nothing when first is false.
        try {
            if (first) {
            	int currentApiVersion = android.os.Build.VERSION.SDK_INT;

                // From API 18 the public setHomeAsUpIndicator is enough.
                if (currentApiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // we are on a device with API18 and above, just set the drawable as action bar icon, no need
                    // to fiddle with the action bar internal components
                	act.getActionBar().setHomeAsUpIndicator(
                        act.getResources().getDrawable(R.drawable.ic_navdrawer_indicator));
                } else if (currentApiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    // older device: replace the first image next to the home view
                    View homeIcon = act.findViewById(android.R.id.home);
                    if (homeIcon != null) {
                        ViewGroup parent = (ViewGroup) homeIcon.getParent();
                        // The first ImageView sibling of the home view is taken as the up
                        // indicator. Only that one is replaced.
                        for (int i = 0; i < parent.getChildCount(); ++i) {
                            if (parent.getChildAt(i) instanceof ImageView) {
                                ImageView upIndicator = (ImageView) parent.getChildAt(i);
                                upIndicator.setImageDrawable(act.getResources()
                                    .getDrawable(R.drawable.ic_navdrawer_indicator));
                                return;
                            }
                        }
                        return;
                    }
                } else {
                    // pre HONEYCOMB (3.0) env: use the ActionBarSherlock views
                    View homeIcon = act.findViewById(com.actionbarsherlock.R.id.abs__home);
                    if (homeIcon != null) {
                        ViewGroup parent = (ViewGroup) homeIcon.getParent();
                        ImageView upIndicator = (ImageView) parent.findViewById(com.actionbarsherlock.R.id.abs__up);
                        upIndicator.setImageDrawable(act.getResources()
                            .getDrawable(R.drawable.ic_navdrawer_indicator));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as no action bar, leaves the default indicator in place.
            e.printStackTrace();
        }
    }
}
