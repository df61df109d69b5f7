// Stand-in for Google's ads library (not the real one): a banner view that loads no ad and stays
// empty, so it can sit in layouts.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // No ad is ever loaded, so the banner takes no room.
        setMeasuredDimension(0, 0);
    }
}
