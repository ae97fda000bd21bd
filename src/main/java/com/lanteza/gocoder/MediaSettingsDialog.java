/*
 * Lets the user choose whether a stream carries video and audio, video only or audio only, using a
 * radio group in an alert dialog. When the dialog is built, the current flags from GoCoderSettings
 * decide which button starts checked. Either button writes the choice back by comparing the
 * checked button's text with string resources, then commits. Back and cancelling both open a new
 * OptionsDialog with the stored profileIndex, so setProfileIndex should be called before the
 * dialog is shown.
 */
package com.lanteza.gocoder;

import android.annotation.SuppressLint;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

public class MediaSettingsDialog extends DialogFragment {
	private GoCoderSettings settings;
	Context context;
	Integer profileIndex;

	public void setProfileIndex(Integer index){
		this.profileIndex = index;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The cast means this fragment only works when hosted by MainActivity.
		MainActivity ma = (MainActivity)this.getActivity();
		settings = new GoCoderSettings(ma);
	}
	
	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The themed wrapper also resolves the label strings compared in saveMediaSettings and
		// shows the toast.
		context = new ContextThemeWrapper(this.getActivity(), R.style.AppTheme);
		settings = new GoCoderSettings(context);

		// Create the view for the dialog
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.video_media_settings, null);
		selectMediaType(view);

		AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity(), AlertDialog.THEME_HOLO_LIGHT)
				.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Back saves before returning to the options list, so leaving this way
						// keeps the choice, but no toast is shown.
						saveMediaSettings(view);
						FragmentManager fm = getActivity().getSupportFragmentManager();
						OptionsDialog optionsDialog = new OptionsDialog();
						optionsDialog.setSelectedIndex(profileIndex);
						optionsDialog.show(fm, "server_settings");
					}
				}).setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The toast appears only when commitPreferences reports success.
				if(saveMediaSettings(view)){
					Toast.makeText(context, context.getResources().getString(R.string.settingsSaved), Toast.LENGTH_LONG).show();
				}
			}
		}).setView(view)
				.setTitle(R.string.streamSettingsHeadline)
				.create();
		return alertDialog;
	}

	public void selectMediaType(View view) {
		// Covers calls made before onCreate or onCreateDialog has set settings.
		if (settings == null) {
			settings = new GoCoderSettings(context);
		}
		boolean videoEnable = settings.getVideoEnable();
		boolean audioEnable = settings.getAudioEnable();

		// When both flags are true the combined button is checked. Video wins over audio when only
		// one flag is set, and when both are false no button is toggled.
		if (videoEnable && audioEnable) {
			RadioButton rb = (RadioButton) view.findViewById(R.id.videoAudio);
			rb.toggle();
		} else if (videoEnable) {
			RadioButton rb = (RadioButton) view.findViewById(R.id.video);
			rb.toggle();
		} else if (audioEnable) {
			RadioButton rb = (RadioButton) view.findViewById(R.id.audio);
			rb.toggle();
		}
	}

	public boolean saveMediaSettings(View view) {
		RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.streamingMedia);
		int selectedId = radioGroup.getCheckedRadioButtonId();
		RadioButton radioButton = (RadioButton) view.findViewById(selectedId);
		// Matching goes by visible text, so the layout's button labels must equal these three
		// string resources. Any other text falls back to video only.
		if (radioButton.getText().toString().equals(context.getResources().getString(R.string.streamSettingsVideoAudio))) {
			settings.setAudioEnable(true);
			settings.setVideoEnable(true);
		} else if (radioButton.getText().toString().equals(context.getResources().getString(R.string.streamSettingsVideo))) {
			settings.setAudioEnable(false);
			settings.setVideoEnable(true);
		} else if (radioButton.getText().toString().equals(context.getResources().getString(R.string.streamSettingsAudio))) {
			settings.setAudioEnable(true);
			settings.setVideoEnable(false);
		} else {
			settings.setAudioEnable(false);
			settings.setVideoEnable(true);
		}
		// The Done button uses this commit result to decide whether to show the toast.
		return settings.commitPreferences();
	}
	
	@Override
	public void onCancel(DialogInterface dialog){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		OptionsDialog optionsDialog = new OptionsDialog();
		optionsDialog.setSelectedIndex(profileIndex);
		optionsDialog.show(fm, "server_settings");
	}

}
