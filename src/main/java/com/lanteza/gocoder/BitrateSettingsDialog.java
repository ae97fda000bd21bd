/*
 * Lets the user pick the video bitrate from the list in the stream parameters. onCreate loads the
 * settings and the list. onCreateDialog sets the themed context and builds one radio button per
 * bitrate. Done saves the chosen index through BitrateSettingsDoneListener.
 */
package com.lanteza.gocoder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class BitrateSettingsDialog extends DialogFragment {
  private int[]           bitrates;
  private GoCoderSettings settings;
  private RadioGroup      bitratesGroup;
  
  Context 				  themedContext;
  
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    settings    = new GoCoderSettings(getActivity());
    bitrates    = settings.getStreamParameters().bitrates;
    
    // Not cancelable, so Done is the only way out.
    setCancelable(false);
  }

  
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
	// Must be set before populateBitrates, which builds its buttons from it.
	themedContext = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
	View           view;
    LayoutInflater inflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    view = inflater.inflate(R.layout.bitrate_settings, null);
    
    populateBitrates(view);
    
    return new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
	        .setPositiveButton(R.string.done, new BitrateSettingsDoneListener(this, view))
            .setView(view)
	        .setTitle(R.string.bitrateSettingsHeadline)
	        .create();
  }

  
  
  public void populateBitrates(View view) {
  	RadioButton button;
  	int         i = 0;
  	
  	bitratesGroup = (RadioGroup) view.findViewById(R.id.bitrates_group);
  	
  	for (i = 0; i < bitrates.length; i ++) {
      	button = new RadioButton(themedContext);
      	button.setText(Integer.toString(bitrates[i]) + " kbps");
      	// The button id equals its index in bitrates, which saveBitrate relies on. For example,
      	// bitrates {500, 1000} with a current rate of 1000 checks the button with id 1.
      	button.setId(i);
      	
      	if (settings.getVideoBitRate() == bitrates[i])
      		button.setChecked(true);
      	
      	bitratesGroup.addView(button);
  	}
  }

  
  
  public boolean saveBitrate(View view) {
  	// Returns -1 when no button is checked; otherwise it returns the index assigned in
  	// populateBitrates.
  	int index = bitratesGroup.getCheckedRadioButtonId();
  	
  	settings.setVideoBitRateIndex(index);
  	
  	return settings.commitPreferences();
  }
}
