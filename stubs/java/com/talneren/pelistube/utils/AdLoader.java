/*
 * Stand-in for the ad network, which is not rebuilt here: loadAd puts a plain placeholder banner,
 * a solid bar with the word "Ad", into the given layout.
 */
package com.talneren.pelistube.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdLoader {

    public static void loadAd(Context context, RelativeLayout adView) {
        TextView banner = new TextView(context);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.rgb(255, 204, 0));
        adView.addView(banner, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DimensionUtils.dpToPx(context, 50)));
    }
}
