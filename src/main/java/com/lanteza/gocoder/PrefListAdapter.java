/*
 * Feeds a ListView from an ordered list of SettingsItem entries and builds one of five row layouts
 * per entry from its kind. The layouts are title with arrow, switch, title with info line and
 * arrow, radio group, and radio list group. Entries are appended through the chainable addEntry
 * and never removed. An entry's checked flag decides whether its row is active: false greys the
 * text, disables the control and makes isEnabled refuse clicks. Listeners and radio options come
 * from the entry itself, so whoever built the SettingsItem handles the changes.
 */
package com.lanteza.gocoder;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public class PrefListAdapter extends BaseAdapter {
	
	// array of entries
	private ArrayList<SettingsItem> entries = new ArrayList<SettingsItem>();
	private LayoutInflater inflater;
	private Context context;
	
	public PrefListAdapter(Context context) {
		// Wraps whatever context is given in AppTheme, so callers may pass the raw activity or an
		// already-themed wrapper.
		this.context = new ContextThemeWrapper(context, R.style.AppTheme);
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Returns this so entries can be chained; each add notifies observers so an attached ListView
	 * refreshes.
	 */
	public PrefListAdapter addEntry(SettingsItem entry) {
		this.entries.add(entry);
		notifyDataSetChanged();
		
		return this;
	}
	
	/**
	 * The entry's kind picks the row layout; it must be 0 to 4 to stay below getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		return this.entries.get(position).kind;
	}

    public SettingsItem getEntry(int position) {
        return entries.get(position);
    }

	/**
	 * Must exceed the largest kind getItemViewType returns, since ListView keeps its recycled
	 * views separated by type.
	 */
	@Override
	public int getViewTypeCount() {
		return 5;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

    @Override
    public Object getItem(int position) {
        return getEntryAt(position);
    }

    public SettingsItem getEntryAt(int position) {
		return entries.get(position);
	}

	public String getEntryTitle(int position) {
		return getEntryAt(position).label;
	}

    public CompoundButton.OnCheckedChangeListener getCheckListener(int position) {
        return getEntryAt(position).checkedListener;
    }

    public RadioGroup.OnCheckedChangeListener getRadioListener(int position) {
        return getEntryAt(position).groupListener;
    }

    public ArrayList<ConfigValue> getRadioOptions(int position) {
        return getEntryAt(position).options;
    }

	/**
	 * Reads the entry's enabled field, which is the switch or option on/off state, not whether the
	 * row is active (that is checked).
	 */
	public boolean isEntryChecked(int position) {
		return getEntryAt(position).enabled;
	}
	
	public String getEntryInfo(int position) {
		return getEntryAt(position).subtitle;
	}
	
	@Override
	public long getItemId(int position) {
		// Positions double as ids; entries are only appended, so an id keeps naming the same
		// entry.
		return position;
	}
	
	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		PrefViewHolder viewHolder;
		
		// The setup below runs only when a row is inflated. A view keeps its entry's colours,
		// listeners and radio buttons, so it is reused only for that entry.
		if (view == null || ((PrefViewHolder) view.getTag()).entry != getEntry(position)) {

			switch(getItemViewType(position)) {
			case 0:
				viewHolder = new PrefViewHolder();
				
				view = inflater.inflate(R.layout.pref_list_text_item, null);
				viewHolder.title = (TextView)view.findViewById(R.id.textViewItem);
				// An inactive row greys its title and arrow; isEnabled also blocks its clicks.
				if(!getEntry(position).checked) {
					viewHolder.title.setTextColor(context.getResources().getColor(R.color.disabled_pref_text));
					((TextView)view.findViewById(R.id.arrow)).setTextColor(context.getResources().getColor(R.color.disabled_pref_text));
				}
				break;
			case 1:
				viewHolder = new PrefViewHolder();
				
				view = inflater.inflate(R.layout.pref_list_switch_item, null);
				viewHolder.title = (TextView)view.findViewById(R.id.textViewItem);
				viewHolder.toggle = (Switch)view.findViewById(R.id.flipSwitch);
				// The initial switch state is set before any listener is attached, so setting it
				// does not call the entry's check listener.
				viewHolder.toggle.setChecked(isEntryChecked(position));
				if(!getEntry(position).checked) {
					viewHolder.title.setTextColor(context.getResources().getColor(R.color.disabled_pref_text));
					// A disabled switch gets no listener at all.
					viewHolder.toggle.setEnabled(false);
				}
                else {
                    viewHolder.toggle.setOnCheckedChangeListener(getCheckListener(position));
                }
				break;
			case 2:
				viewHolder = new PrefViewHolder();
				
				view = inflater.inflate(R.layout.pref_list_augmented_text_item, null);
				viewHolder.title = (TextView)view.findViewById(R.id.textViewItem);
				viewHolder.info = (TextView)view.findViewById(R.id.infoTextViewItem);

				viewHolder.info.setText(getEntryInfo(position));
				// Both the title and the info line are greyed, along with the arrow.
				if(!getEntry(position).checked) {
					viewHolder.title.setTextColor(context.getResources().getColor(R.color.disabled_pref_text));
					viewHolder.info.setTextColor(context.getResources().getColor(R.color.disabled_pref_text));
					((TextView)view.findViewById(R.id.arrow)).setTextColor(context.getResources().getColor(R.color.disabled_pref_text));
				}
				break;
            case 3:
                viewHolder = new PrefViewHolder();

                view = inflater.inflate(R.layout.pref_list_radio_item, null);

                viewHolder.title = (TextView)view.findViewById(R.id.textViewItem);
                viewHolder.radioGroup = (RadioGroup)view.findViewById(R.id.radio_buttons_group);

                // One RadioButton is inflated per option; its id is the option's index, so the
                // group listener receives 0, 1, 2 and so on as checkedId.
                ArrayList<ConfigValue> options = getRadioOptions(position);
                for(int i = 0; i < options.size(); i++) {
                    RadioButton radio = (RadioButton)inflater.inflate(R.layout.pref_list_radio_item_radio_button, null);
					radio.setText(options.get(i).label);
                    // Checked state is set before the button joins the group, so RadioGroup takes
                    // it as the initial selection.
                    radio.setChecked(options.get(i).enabled);

                    radio.setId(i);

                    viewHolder.radioGroup.addView(radio);
                }
                if(!getEntry(position).checked) {
                    viewHolder.title.setTextColor(context.getResources().getColor(R.color.disabled_pref_text));
                    viewHolder.radioGroup.setEnabled(false);
                }
                else {
                    // The listener is attached only after all buttons are added, so the initial
                    // selections do not invoke it.
                    viewHolder.radioGroup.setOnCheckedChangeListener(getRadioListener(position));
                }
                break;
            case 4:
                viewHolder = new PrefViewHolder();

                view = inflater.inflate(R.layout.pref_list_radio_list_item, null);

                viewHolder.title = (TextView)view.findViewById(R.id.textViewItem);
                viewHolder.radioGroup = (RadioGroup)view.findViewById(R.id.radio_buttons_list_group);

                ArrayList<ConfigValue> listOptions = getRadioOptions(position);
                for(int i = 0; i < listOptions.size(); i++) {
                    RadioButton radio = (RadioButton)inflater.inflate(R.layout.pref_list_radio_item_list_radio_button, null);
					radio.setText(listOptions.get(i).label);
                    radio.setChecked(listOptions.get(i).enabled);

                    radio.setId(i);

                    viewHolder.radioGroup.addView(radio);
                }
                if(!getEntry(position).checked) {
                    // Unlike kind 3, an inactive list group keeps its normal title colour.
                    viewHolder.radioGroup.setEnabled(false);
                }
                else {
                    viewHolder.radioGroup.setOnCheckedChangeListener(getRadioListener(position));
                }
                break;
			default:
				viewHolder = null;
				break;
			}

			// Tagging the holder with its entry is what the reuse check above compares against.
			viewHolder.entry = getEntry(position);
			view.setTag(viewHolder);
		} else
			viewHolder = (PrefViewHolder) view.getTag();

		// The title is set on every call, for new and reused rows alike.
		String title = getEntryTitle(position);
		viewHolder.title.setText(title);

		return view;
	}

	/**
	 * Rows whose entry is not checked return false, so ListView delivers no clicks for them.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getEntry(position).checked;
	}
}
