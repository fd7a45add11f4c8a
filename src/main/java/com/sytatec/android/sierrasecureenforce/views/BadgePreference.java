/*
 * A settings Preference that can show a drawable badge at the right end of its title. The badge
 * comes from the preferenceBadge XML attribute or from setBadgeIcon and is kept in badge.
 * onBindView captures the title view and applies any stored badge, so setting the badge before or
 * after binding both show it.
 */
package com.sytatec.android.sierrasecureenforce.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.sytatec.android.sierrasecureenforce.R;

public class BadgePreference extends Preference {

    private Drawable badge = null;
    private TextView titleView = null;

    /**
     * This constructor skips the badge attribute, so only setBadgeIcon can give such an instance a
     * badge.
     */
    public BadgePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BadgePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PreferencesBadge, 0, 0);
        try {
            // -1 marks an absent attribute, leaving badge null and showing no icon.
            int badgeId = a.getResourceId(R.styleable.PreferencesBadge_preferenceBadge, -1);
            if (badgeId != -1)
                badge = AppCompatResources.getDrawable(context, badgeId);
        } finally {
            // Done in finally so the TypedArray is returned even if loading the drawable throws.
            a.recycle();
        }
    }

    public BadgePreference(Context context) {
        super(context);
    }


    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        titleView = view.findViewById(android.R.id.title);
        // A full-width title puts the right compound drawable at the far edge of the row rather
        // than beside the text.
        titleView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        ));

        // Applied on every bind, because each bind can hand over a different title view.
        if (badge != null)
            setBadgeIcon(badge);
    }

    /**
     * Before onBindView assigns titleView, the badge is only kept, and binding shows it.
     */
    public void setBadgeIcon(Drawable icon) {
        this.badge = icon;
        // A null icon clears the drawable from a bound title; once cleared, later binds do not
        // restore it.
        if (titleView != null)
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, badge, null);
    }

}
