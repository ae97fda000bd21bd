/*
 * Edits frame rate, keyframe interval and stream rotation lock in an alert dialog backed by
 * GoCoderSettings. onCreate builds the settings object, and onCreateDialog binds the three widgets
 * and fills them from settings. Once the dialog is shown, the Back and Done click handlers are
 * replaced so that invalid input keeps it open. Both of those save through validateInputs and then
 * saveInputs. The button labelled cancel, and any cancel gesture, return to OptionsDialog without
 * saving, carrying the profile index set through setProfileIndex.
 */
package com.lanteza.gocoder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

public class VideoSettingsDialog extends DialogFragment {

	private GoCoderSettings settings;
	private EditText frameRateInput, keyRateInput;
	private Switch lockRotationSwitch;
	Context context;
	Integer profileIndex;

	public void setProfileIndex(Integer index){
		this.profileIndex = index;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		settings = new GoCoderSettings(this.getActivity());
	}

	@Override
	public void onCancel(DialogInterface dialog){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		OptionsDialog optionsDialog = new OptionsDialog();
		optionsDialog.setSelectedIndex(profileIndex);
		optionsDialog.show(fm, "server_settings");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = new ContextThemeWrapper(this.getActivity(), R.style.AppTheme);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.video_settings, null);

		// The widgets are kept in fields so that validateInputs, saveInputs and populateFields,
		// called later from handlers, can reach them without the view.
		frameRateInput = (EditText) view.findViewById(R.id.frame_rate);
		keyRateInput = (EditText) view.findViewById(R.id.key_rate_interval);
		lockRotationSwitch = (Switch) view.findViewById(R.id.sw_lock_stream_rotation);
		populateFields(view);

		final AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity(), AlertDialog.THEME_HOLO_LIGHT)
				.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing here to override the default behavior (close dialog) in favor of the validation check.
					}
				})
				.setNeutralButton(R.string.done, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing here to override the default behavior (close dialog) in favor of the validation check.
					}
				}).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						FragmentManager fm = getActivity().getSupportFragmentManager();
						OptionsDialog optionsDialog = new OptionsDialog();
						optionsDialog.setSelectedIndex(profileIndex);
						optionsDialog.show(fm, "options_dialog");
					}
				}).setView(view)
				.setTitle(R.string.videoSettingsHeadline)
				.create();
		
		// The buttons exist only after the dialog is shown, so their handlers are swapped here.
		// The builder's handlers would dismiss the dialog before validation could run.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialog) {
		    	((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
		    		@Override
		            public void onClick(View view) {
		                // Back saves and returns to the options list. With invalid input the
		                // dialog stays open and the fields show their errors.
		                if(validateInputs()) {
		                	saveInputs();
		                	alertDialog.dismiss();
		                	FragmentManager fm = getActivity().getSupportFragmentManager();
		                	OptionsDialog optionsDialog = new OptionsDialog();
							optionsDialog.setSelectedIndex(profileIndex);
							optionsDialog.show(fm, "options_dialog");
		                }
		            }
		        });
		    	((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
		    		@Override
		            public void onClick(View view) {
		                // Done saves and closes with a toast instead of reopening the options
		                // list.
		                if(validateInputs()) {
		                	saveInputs();
		                	alertDialog.dismiss();
		                	Toast.makeText(context, context.getResources().getString(R.string.settingsSaved), Toast.LENGTH_LONG).show();
		                }
		            }
		        });
		    }
		});
		
		return alertDialog;
	}
	
	private void populateFields(View view) {
		frameRateInput.setText(Integer.toString(settings.getVideoFrameRate()));
		keyRateInput.setText(Integer.toString(settings.getKeyFrameInterval()));
		lockRotationSwitch.setChecked(settings.getLockStreamRotation());
	}
	
	public boolean validateInputs() {
		// valid becomes true only after a good frame rate, and a bad keyframe interval resets it.
		// Both fields are always checked, so each can show its own error. For example, frame rate
		// "30" and interval "abc" make valid true, then parseInput returns 0 for "abc", the
		// interval gets an error and the result is false.
		boolean valid = false;
		String input = "";
		if(frameRateInput.getText().toString().trim().equals("")){
			input = "Framerate";
			frameRateInput.setError(input+" is required");
		} else {
			if(parseInput(frameRateInput) < 1) {
				frameRateInput.setError("Framerate must be > 0");
			} else {
				valid = true;
			}
		}
		
		if(keyRateInput.getText().toString().trim().equals("")){
			input = "Keyframe interval";
			keyRateInput.setError(input+" is required");
			valid = false;
		} else {
			if(parseInput(keyRateInput) < 1) {
				keyRateInput.setError("Keyframe interval must be > 0");
				valid = false;
			}
		}

		return valid;
	}

	/**
	 * Returns the field's number without surrounding whitespace, or 0, which fails validation,
	 * when it is not an int.
	 */
	private static int parseInput(EditText input) {
		try {
			return Integer.parseInt(input.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Handlers call this only after validateInputs passed, so both parsed numbers are at least 1.
	 * It returns the commit result.
	 */
	public boolean saveInputs() {
		int framerate = parseInput(frameRateInput);
		int keyframes = parseInput(keyRateInput);

		settings.setVideoFrameRate(framerate);
		settings.setKeyFrameInterval(keyframes);
		settings.setLockStreamRotation(lockRotationSwitch.isChecked());

		return settings.commitPreferences();
	}
}
