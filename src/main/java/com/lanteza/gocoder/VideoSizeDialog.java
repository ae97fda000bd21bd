/*
 * Offers the active camera's preview sizes in a NumberPicker and stores the chosen one as the
 * stream frame size. onCreateDialog sorts the sizes largest first and keeps matching arrays of
 * labels and size indices. It then fills the picker so it opens on the size already saved. Back
 * and Done both save the picked index and commit. Back and any cancel return to OptionsDialog with
 * the profile index from setProfileIndex.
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
import android.widget.NumberPicker;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Collections;

public class VideoSizeDialog extends DialogFragment {
	
	View dialogView;
    private NumberPicker sizePicker;
    private GoCoderSettings settings;
    private String[] sizeLabels;
    private Integer[] sizeValues;
    Integer profileIndex;

	public void setProfileIndex(Integer index){
		this.profileIndex = index;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onCancel(DialogInterface dialog){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		OptionsDialog optionsDialog = new OptionsDialog();
		optionsDialog.setSelectedIndex(profileIndex);
		optionsDialog.show(fm, "options_dialog");
	}
	
	Integer sizeIndex = 0;
	
	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = new ContextThemeWrapper(this.getActivity(), R.style.AppTheme);
		// The cast means the dialog must be hosted by MainActivity, whose active camera supplies
		// the sizes.
		final MainActivity ma = (MainActivity) this.getActivity();
		settings = new GoCoderSettings(ma);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView = inflater.inflate(R.layout.video_size_settings, null);

		sizePicker = (NumberPicker)dialogView.findViewById(R.id.video_size_wheel);
		// The picker stays hidden until populatePicker has set its labels and range, then it is
		// shown.
		sizePicker.setVisibility(View.INVISIBLE);
		VideoSizeList sizes = new VideoSizeList(ma.getActiveCamera().getPreviewSizes());
		Collections.sort(sizes, new VideoSizeComparator(this));
		// Labels and indices are taken from the same sorted list, so picker position i corresponds
		// to sizeValues[i].
		sizeLabels = sizes.getLabels();
		sizeValues = sizes.getIndices();
		
		populatePicker(dialogView);
		
		AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity(), AlertDialog.THEME_HOLO_LIGHT)
				.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Back saves the selection too, but without a toast.
						saveSelectedSize(dialogView);
						FragmentManager fm = getActivity().getSupportFragmentManager();
						OptionsDialog optionsDialog = new OptionsDialog();
						optionsDialog.setSelectedIndex(profileIndex);
						optionsDialog.show(fm, "options_dialog");
					}
				}).setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						boolean changeSaved = saveSelectedSize(dialogView);
						if(changeSaved){
							Toast.makeText(context, context.getResources().getString(R.string.settingsSaved), Toast.LENGTH_LONG).show();
						}
					}
				}).setView(dialogView)
				.setTitle(R.string.videoSizeSettingsHeadline)
				.create();
		
		return alertDialog;
	}
	
    public void populatePicker(View view) {
    	sizePicker.setDisplayedValues(sizeLabels);
    	sizePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    	sizePicker.setMinValue(0);
    	sizePicker.setMaxValue(sizeLabels.length-1);
    	// Converts the saved size index back into a position in the sorted list by searching
    	// sizeValues for it.
    	sizePicker.setValue(Arrays.asList(sizeValues).indexOf(settings.getStreamParameters().index));
    	sizePicker.setVisibility(View.VISIBLE);
    }
    
    public boolean saveSelectedSize(View view) {
    	// Translates the picker position back into the size's own index before saving, because
    	// sorting changed the positions.
    	int selectedSize =	sizeValues[sizePicker.getValue()];
    	settings.setFrameParameters(selectedSize);
    	return settings.commitPreferences();
    }
}
