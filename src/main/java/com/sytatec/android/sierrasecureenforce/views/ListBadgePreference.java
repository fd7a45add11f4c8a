/*
 * A ListPreference whose title row can carry a drawable badge on its right side. The badge is read
 * from the preferenceBadge XML attribute or passed to setBadgeIcon and stored in badge. Each
 * onBindView records the title view and reapplies the stored badge, so the order of setting and
 * binding does not matter.
 */
package com.sytatec.android.sierrasecureenforce.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.sytatec.android.sierrasecureenforce.R;

public class ListBadgePreference extends ListPreference {

    private Drawable badge = null;
    private TextView titleView = null;

    /**
     * Only this constructor reads the badge attribute; an instance made with just a Context starts
     * with no badge.
     */
    public ListBadgePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PreferencesBadge, 0, 0);
        try {
            // A missing attribute yields -1, which leaves badge null.
            int badgeId = a.getResourceId(R.styleable.PreferencesBadge_preferenceBadge, -1);
            if (badgeId != -1)
                badge = AppCompatResources.getDrawable(context, badgeId);
        } finally {
            // The finally block returns the TypedArray even when resolving the drawable fails.
            a.recycle();
        }
    }

    public ListBadgePreference(Context context) {
        super(context);
    }


    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        titleView = view.findViewById(android.R.id.title);
        // Making the title fill the row width pushes the badge to the far right edge.
        titleView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        ));

        // Reapplied on each bind, since the title view may differ between binds.
        if (badge != null)
            setBadgeIcon(badge);
    }

    /**
     * Before onBindView assigns titleView, the badge is only kept, and binding shows it.
     */
    public void setBadgeIcon(Drawable icon) {
        this.badge = icon;
        // Before the first bind titleView is null and the icon is only stored.
        if (titleView != null)
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, badge, null);
    }

}
