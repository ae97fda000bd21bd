/*
 * Holds the widgets of one list row plus the SettingsItem it was built for; fields that a row's
 * layout lacks stay null.
 */
package com.lanteza.gocoder;

import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

public class PrefViewHolder {
	public TextView title;
	public TextView info;
	public Switch toggle;
    public RadioGroup radioGroup;
    public SettingsItem entry;
}
