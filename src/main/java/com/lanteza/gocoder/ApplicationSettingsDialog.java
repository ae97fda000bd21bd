/*
 * Edits the application and stream name kept in GoCoderSettings. onCreate loads the settings, then
 * onCreateDialog inflates the form, and bindViews fills it and attaches text watchers that rerun
 * validateInputs after every edit, enabling or disabling Done. Back and Done both write the fields
 * through saveSettings and commit. Back also reopens the server settings dialog.
 */
package com.lanteza.gocoder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Settings dialog for the application name and stream name.
 */
public class ApplicationSettingsDialog extends DialogFragment {
	private GoCoderSettings settings;
	private EditText        applicationField;
	private EditText        streamField;
	/**
	 * Kept so validation can reach the Done button.
	 */
	private AlertDialog     dialog;
  
  	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Created in onCreate so bindViews and saveSettings can use it.
	    settings = new GoCoderSettings(getActivity());
  	}
  	

  	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context themedContext = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
		LayoutInflater inflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.application_settings, null);
        
        bindViews(view);
	
	    // Button roles differ from their positions. Negative is Back, and neutral is Done, the one
	    // validation toggles. Positive is Cancel, which closes without saving.
	    dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
	    	.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
	    		// Return to the server settings dialog
	    		public void onClick(DialogInterface dialog, int id) {
	    			// Only Done is toggled by validation, so Back saves whatever is typed before
	    			// reopening server settings.
	    			saveSettings(view);
	    			
	    			FragmentManager fm = getActivity().getSupportFragmentManager();
	    			ServerSettingsDialog settings = new ServerSettingsDialog();
	    			
	    			settings.show(fm, "server_settings");
	    		}
	        })
	        .setNeutralButton(R.string.done, 
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                	saveSettings(view);
		            		
		            		// The toast does not depend on saveSettings' result.
		            		Toast.makeText(themedContext, themedContext.getResources().getString(R.string.settingsSaved), Toast.LENGTH_LONG).show();
		                }
		        }
	        )
	        .setPositiveButton(R.string.cancel, 
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                    // No-op
	                }
	            })
	        .setView(view)
	        .setTitle(themedContext.getResources().getString(R.string.applicationSettingsHeadline))
	        .create();
	    
	    return dialog;
	}
	
	
	
	/**
	 * Fills both fields before attaching the watchers, so the initial text does not trigger
	 * validation. Validation first runs on the user's first edit.
	 */
	private void bindViews(View view) {
		applicationField = (EditText) view.findViewById(R.id.application);
		streamField      = (EditText) view.findViewById(R.id.stream_name);
		
		applicationField.setText(settings.getApplication());
		applicationField.addTextChangedListener(new TextWatcher() {
        	public void afterTextChanged(Editable s) {
        		validateInputs();
            }
            
            public void	beforeTextChanged(CharSequence s, int start, int count, int after) {
              // Not implemented
            }
            
            public void	onTextChanged(CharSequence s, int start, int before, int count) {
            	// Not implemented
            }
        });
		
		streamField.setText(settings.getStreamName());
		streamField.addTextChangedListener(new TextWatcher() {
            public void	afterTextChanged(Editable s) {
            	validateInputs();
            }
            
            public void	beforeTextChanged(CharSequence s, int start, int count, int after) {
            	// Not implemented
            }
            
            public void	onTextChanged(CharSequence s, int start, int before, int count) {
            	// Not implemented
            }
        });
	}
	
	
  	
	/**
	 * Validity uses trimmed text, so spaces alone count as empty. For example, application "live"
	 * with an empty stream sets an error on the stream field only and disables Done.
	 */
	final void validateInputs() {
		String application = applicationField.getText().toString().trim();
		String stream = streamField.getText().toString().trim();
		
    	if (application.length() > 0 && stream.length() > 0) {
    		enableOkButton();
    	} else {
    		if (application.length() == 0)
    			applicationField.setError("Application must be set");
    		
    		if (stream.length() == 0)
    			streamField.setError("Stream must be set");
    		
    		disableOkButton();
    	}
    }
  	
	
	
	private void enableOkButton() {
		// dialog stays null until onCreateDialog assigns it, so earlier calls change nothing.
		if (dialog != null)
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
	}
  	
	
	
	private void disableOkButton() {
		if (dialog != null)
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
	}
  	
  	
  	
  	/**
  	 * Save the server settings.
  	 * 
  	 * @param view The encompassing view that contains all settings 
  	 * 
  	 * @return If successful
  	 */
  	public boolean saveSettings(View view) {
  		// Reads from the given view rather than the bound fields, and stores the text untrimmed.
  		EditText application = (EditText) view.findViewById(R.id.application);
  		EditText stream = (EditText) view.findViewById(R.id.stream_name);
  		
  		settings.setApplication(application.getText().toString());
  		settings.setStreamName(stream.getText().toString());
  		
  		// Returns the commit result; both callers here ignore it.
  		return settings.commitPreferences();
  	}
  	
  	
  	
  	/**
  	 * The back key or an outside touch also reopens server settings, but unlike Back nothing is
  	 * saved.
  	 */
  	@Override
  	public void onCancel(DialogInterface dialog) {
  		// Relaunch server settings
		FragmentManager fm = getActivity().getSupportFragmentManager();
		ServerSettingsDialog ssd = new ServerSettingsDialog();
		
		ssd.show(fm, "server_settings");
  	}
}
