/*
 * Shows an option row whose icon and label change opacity as the row's centered state changes,
 * reading and updating an OptionItem stored as the view tag. onFinishInflate must run before a or
 * b, since it looks up the two child views they use.
 */
package com.lanteza.gocoder;

import android.content.Context;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.ax;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OptionsListItemLayout extends LinearLayout implements ax
{
    CircledImageView icon;
    private TextView label;
    
    public OptionsListItemLayout(Context context) {
        this(context, null);
    }
    
    public OptionsListItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public OptionsListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Called when the item moves into the center of the list
    @Override
    public void a(boolean flag) {
        // The tag must be an OptionItem or this cast throws; with no tag set, nothing changes.
        OptionItem tagData = (OptionItem)this.getTag();

        if (tagData != null) {
            tagData.centered = true;
            // A disabled item keeps its current alpha, for example the 0.5 left by b.
            if (tagData.enabled) {
                label.setAlpha(1.0f);
                icon.setAlpha(1.0f);
            }
        }
    }

    // Called when the item leaves the center of the list
    @Override
    public void b(boolean flag) {
        OptionItem tagData = (OptionItem)this.getTag();

        if (tagData != null) {
            tagData.centered = false;
            icon.setAlpha(0.5f);
            label.setAlpha(0.5f);
        }
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both ids must exist in the inflated layout, because a and b use these fields without
        // null checks.
        icon = (CircledImageView) findViewById(R.id.icon);
        label = (TextView) findViewById(R.id.label);

        icon.setOnTouchListener(new IconTouchListener(this));
    }
}
