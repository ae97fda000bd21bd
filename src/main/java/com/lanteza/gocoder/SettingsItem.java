/*
 * Plain holder for one row of a settings list. It carries a label, an optional subtitle and a
 * checked state, plus listeners and option values that callers assign directly after construction.
 */
package com.lanteza.gocoder;

import android.widget.CompoundButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class SettingsItem {
	/**
	 * The factories pass kind 0 for rows without a subtitle and 2 for rows with one. The
	 * non-toggle forms set checked to true.
	 */
	public static SettingsItem createItem(String label){
		return new SettingsItem(0,label,true);
	}
	
	public static SettingsItem createItemWithSubtitle(String label, String subtitle){
		return new SettingsItem(2,label,subtitle,true);
	}
	
	public static SettingsItem createToggleItem(String label, boolean value){
		return new SettingsItem(0,label,value);
	}
	
	public static SettingsItem createToggleItemWithSubtitle(String label, String subtitle, boolean value){
		return new SettingsItem(2,label,subtitle,value);
	}
	
	final public int kind;
	final public String label;
	public String subtitle;
	public ArrayList<ConfigValue> options;
	public CompoundButton.OnCheckedChangeListener checkedListener = null;
	public RadioGroup.OnCheckedChangeListener groupListener = null;
	/**
	 * Neither constructor sets enabled, so it starts false. Options and the listeners start null,
	 * and so does subtitle in the three-argument form.
	 */
	public boolean enabled;
	public boolean checked;
	
	public SettingsItem(int kind, String label, String subtitle, boolean checked){
		this.kind = kind;
		this.label = label;
		this.subtitle = subtitle;
		this.checked = checked;
	}
	
	public SettingsItem(int kind, String label, boolean checked){
		this.kind = kind;
		this.label = label;
		this.checked = checked;
	}
}
