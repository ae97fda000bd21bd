package com.lanteza.gocoder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanteza.gocoder.logging.Log2;
import com.lanteza.gocoder.util.StreamUtils;

import java.util.ArrayList;

/**
 * The GoCoderSettings class provides a set of convenience
 * methods for easily accessing the application's SharedPreferences
 */
public class GoCoderSettings {

	/**
	 * An object to use as a synchronize lock
	 */
	private Object lock = new Object();

	/**
	 * An Android application context
	 */
	private Context context = null;

	/**
	 * A shared preferences handle
	 */
	private SharedPreferences preferences = null;

	/**
	 * An editor for shared preferences
	 */
	private SharedPreferences.Editor editor = null;

	/** The destination streaming host */
	private String host = null;

	/** The destination streaming port */
	private int port = 1935;

	/** The destination streaming application */
	private String application = "live";

	/** The destination streaming stream name */
	private String streamName = "myStream";

	/** The destination streaming username */
	private String userName = null;

	/** The destination streaming password */
	private String password = null;

	/** The current camera */
	private int cameraId = 0;

	/** The selected broadcast parameters; an index into VideoSizeList */
	private int frameParameters = 5;

	/** The selected video bit rate */
	private int videoBitRateIndex = 1;

	/** The selected video frame rate */
	private int videoFrameRate = 30;

	/** The selected key frame interval */
	private int keyFrameInterval = 60;

	/** The selected audio channels */
	private int audioChannels = 2;

	/** The selected audio Bit Rate */
	private int audioBitRate = 64000;   // 64Kbps

	/** The selected audio sample rate */
	private int audioSampleRate = 44100;

	/** Whether the user has accepted the EULA disclaimer when starting the application **/
	private boolean acceptedEula = false;

	/** Whether the splash screen should be bypassed **/
	private boolean splashDisabled = false;

	/** Whether the user has enabled secure communications **/
	private boolean isSecure = false;

	/** Whether video capture should be enabled **/
	private boolean videoEnable = true;

	/** Whether audio capture should be enabled **/
	private boolean audioEnable = true;

	/** Whether the broadcast should automatically restart */
	private boolean autoRestart = false;

	/** The URL to use for sharing */
	private String sharingURL = null;

	/** The message to use for sharing */
	private String sharingMessage = null;

	/** The cloud access token */
	private String cloudAccessToken = null;

	/** The last saved cloud configuration */
	private String cloudLastConfig = null;

	/** Whether to automatically start from a cloud-provisioned configuration */
	private boolean cloudAutoStart = true;

	/** Whether to lock the stream broadcast rotation or follow the device's orientation */
	private boolean lockStreamRotation = false;

	/** The app version from when the preferences were stored */
	private int preferencesVersion = 0;

	/**
	 * Retrieves a Boolean preference value from textual representation
	 */
	private static boolean parseYesNo(String value, boolean defaultValue)
	{
		// Only "YES", in any case and with surrounding whitespace ignored, gives true. Any other
		// non-blank text gives false, and null or blank keeps defaultValue. For example " yes "
		// gives true, "no" gives false, and "  " gives the default.
		boolean retVal = defaultValue;
		if (value != null) {
			value = value.trim().toUpperCase();
			if (value.length() != 0)
				retVal = value.equals("YES") ? true : false;
		}
		return retVal;
	}

	/**
	 * Creates a GoCoderSettings object updated with any broadcast values found
	 *  in the provided Intent's data
	 */
	public static GoCoderSettings fromIntent(Context appContext, Intent from)
	{
		// The intent must carry a data URI, because fromUri reads its query parameters directly.
		return fromUri(appContext, from.getData());
	}

	/**
	 * Collects the application's preferences and makes them available for use
	 */
	private void loadPreferences()
	{
		// load individual preferences, falling back to default resource values where necessary
		this.preferencesVersion = this.preferences.getInt("preferencesVersion",  0);
		// Numeric defaults come from string resources that getIntPreference parses; a resource
		// that is not a number gives 0.
		this.host = getStringPreferenceOrDefault("dstHost", R.string.pref_default_dstHost);
		this.port = getIntPreference("dstPort", R.string.pref_default_dstPort);
		this.isSecure = this.preferences.getBoolean("dstIsSecure", false);
		this.application = getStringPreferenceOrDefault("dstApplication", R.string.pref_default_dstApplication);
		this.streamName = getStringPreferenceOrDefault("dstStreamName", R.string.pref_default_dstStreamName);
		this.userName = getStringPreference("dstUserName");
		this.password = getStringPreference("dstPassword");
		this.videoEnable = this.preferences.getBoolean("videoEnable", true);
		this.cameraId = this.preferences.getInt("cameraID", 0);
		this.frameParameters = getIntPreference("frameParameters", R.string.pref_default_frameParameters);
		this.videoBitRateIndex = getIntPreference("videoBitRateIndex", R.string.pref_default_videoBitRateIndex);
		this.videoFrameRate = getIntPreference("videoFrameRate", R.string.pref_default_videoFrameRate);
		this.keyFrameInterval = getIntPreference("keyFrameInterval", R.string.pref_default_key_frame_interval);
		this.audioEnable = this.preferences.getBoolean("audioEnable", true);
		this.audioChannels = getIntPreference("audioChannels", R.string.pref_default_audioChannels);
		this.audioSampleRate = getIntPreference("audioSampleRate", R.string.pref_default_audioSampleRate);
		this.audioBitRate = getIntPreference("audioBitRate", R.string.pref_default_audioBitRate);
		this.acceptedEula = this.preferences.getBoolean("acceptedEula", false);
		this.splashDisabled = this.preferences.getBoolean("splashDisabled", false);
		this.autoRestart = this.preferences.getBoolean("autoRestart", false);
		this.sharingURL = getStringPreferenceOrDefault("sharingURL", R.string.pref_default_sharingURL);
		this.sharingMessage = getStringPreferenceOrDefault("sharingMessage", R.string.pref_default_sharingMessage);
		this.cloudAccessToken = getStringPreference("cloudAccessToken");
		this.cloudLastConfig = getStringPreference("cloudLastConfig");
		this.cloudAutoStart = this.preferences.getBoolean("cloudAutoStart", true);
		this.lockStreamRotation = this.preferences.getBoolean("lockStreamRotation", false);

		// The audio sample rate and audio bit rate are forced to 44100 and 64000 on every load,
		// whatever was stored. These setters also stage writes to the editor.
		setAudioSampleRate(44100);
		setAudioBitRate(64000);

		// Migration must run after every field is loaded, because the conversion reads both
		// keyFrameInterval and videoFrameRate.
		migratePreferences();
	}

	/**
	 * Creates a GoCoderSettings object updated with any values as provided
	 *  by the intended URI
	 */
	private static GoCoderSettings fromUri(Context appContext, Uri broadcastConfig)
	{
		// Starts from the stored preferences. Host, port, application and stream change only when
		// their parameter is present. An absent publishURL keeps the stored sharing URL, because
		// setSharingURL ignores null.
		GoCoderSettings updatedSettings = new GoCoderSettings(appContext);
		updatedSettings.setHost(valueOrDefault(broadcastConfig.getQueryParameter("publishHost"), updatedSettings.host));
		updatedSettings.setPort(parseIntOrDefault(broadcastConfig.getQueryParameter("publishPort"), updatedSettings.getPort()));
		updatedSettings.setApplication(valueOrDefault(broadcastConfig.getQueryParameter("publishApplication"), updatedSettings.application));
		updatedSettings.setStreamName(valueOrDefault(broadcastConfig.getQueryParameter("publishStream"), updatedSettings.streamName));
		updatedSettings.setUserName(broadcastConfig.getQueryParameter("publishUser"));
		updatedSettings.setPassword(broadcastConfig.getQueryParameter("publishPassword"));

		// publishBroadcastType 0 is audio only and 1 is video only. 2, a missing value or any
		// other value enables both.
		switch (parseIntOrDefault(broadcastConfig.getQueryParameter("publishBroadcastType"), 2))
		{
			case 0:
				updatedSettings.setVideoEnable(false);
				updatedSettings.setAudioEnable(true);
				break;
			case 1:
				updatedSettings.setVideoEnable(true);
				updatedSettings.setAudioEnable(false);
				break;
			case 2:
			default:
				updatedSettings.setVideoEnable(true);
				updatedSettings.setAudioEnable(true);
				break;
		}

		// Keeps the stored camera when publishCamera is absent. "FRONT" in any case selects 1, and
		// any other text selects 0.
		int cameraId = updatedSettings.getCameraId();
		String cameraType = broadcastConfig.getQueryParameter("publishCamera");
		if (cameraType != null)
			cameraId = cameraType.toUpperCase().equals("FRONT") ? 1 : 0;
		updatedSettings.setCameraId(cameraId);

		updatedSettings.setVideoFrameRate(parseIntOrDefault(broadcastConfig.getQueryParameter("publishFPS"), updatedSettings.getVideoFrameRate()));

		updatedSettings.setKeyFrameInterval(parseIntOrDefault(broadcastConfig.getQueryParameter("publishKeyFrameInterval"), updatedSettings.getKeyFrameInterval()));

		// fall back to the stored frame size, then to the default one
		VideoSize framePreset = VideoSizeList.findById(parseIntOrDefault(broadcastConfig.getQueryParameter("publishFrameSizeIndex"), updatedSettings.getFrameParameters()));
		// Ids are tried in this order: the requested id, the stored id, then the resource default.
		// If the resource is not numeric, size() - 1 is tried as the id. framePreset can still be
		// null if none of these exists.
		if (framePreset == null) {
			framePreset = VideoSizeList.findById(updatedSettings.getFrameParameters());
			if (framePreset == null)
				framePreset = VideoSizeList.findById(parseIntOrDefault(appContext.getString(R.string.pref_default_frameParameters), VideoSizeList.videoSizes.size() - 1));
		}

		// When no preset is found, the frame parameters and the bit rate index keep their previous
		// values.
		if (framePreset != null)
		{
			updatedSettings.setFrameParameters(framePreset.index);

			int bitrateIndex = parseIntOrDefault(broadcastConfig.getQueryParameter("publishBitrateIndex"), updatedSettings.getVideoBitRateIndex());
			// Only an index at or past the end of this preset's bitrates is replaced. For example,
			// with 3 bitrates a requested 5 falls back to the resource default, or to 2 if that
			// resource is not numeric.
			if (bitrateIndex >= framePreset.bitrates.length) {
				bitrateIndex = parseIntOrDefault(appContext.getString(R.string.pref_default_videoBitRateIndex), framePreset.bitrates.length - 1);
			}

			updatedSettings.setVideoBitRateIndex(bitrateIndex);
		}

		updatedSettings.setSharingURL(broadcastConfig.getQueryParameter("publishURL"));
		// Both flags keep their current values unless the URI holds a non-blank value.
		updatedSettings.setAutoRestart(parseYesNo(broadcastConfig.getQueryParameter("publishAutoRestart"), updatedSettings.getAutoRestart()));
		updatedSettings.setLockStreamRotation(parseYesNo(broadcastConfig.getQueryParameter("publishRotationLock"), updatedSettings.getLockStreamRotation()));

		// Save the updated settings to shared preferences
		updatedSettings.commitPreferences();

		return updatedSettings;
	}

	/**
	 * Class constructor
	 */
	public GoCoderSettings(Context context) {
		// All fields are read from storage at once. The setters only stage writes, and nothing
		// reaches storage until commitPreferences.
		this.context = context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

		loadPreferences();
	}

	/**
	 * Re-reads every field from storage and replaces the values in memory. Edits staged but not
	 * yet committed stay in the editor.
	 */
	public GoCoderSettings reload() {
		loadPreferences();

		return this;
	}

	/**
	 * Returns whether the user has accepted the EULA disclaimer
	 */
	public Boolean getAcceptedEula() {
		return this.acceptedEula;
	}

	/**
	 * Updates the accepted EULA state
	 */
	public GoCoderSettings setAcceptedEula(boolean acceptedEula) {
		this.acceptedEula = acceptedEula;
		this.putBooleanPreference("acceptedEula", this.acceptedEula);

		return this;
	}

	/**
	 * Returns whether the splash screen should be bypassed
	 */
	public Boolean getSplashDisabled() {
		return this.splashDisabled;
	}

	/**
	 * Updates the splash screen state
	 */
	public GoCoderSettings setSplashDisabled(boolean splashDisabled) {
		this.splashDisabled = splashDisabled;
		this.putBooleanPreference("splashDisabled", splashDisabled);

		return this;
	}

	/**
	 * Returns the stored value of the dstHost preference
	 */
	public String getHost() {
		// Only the part before the first ';' is returned, while the stored value keeps the whole
		// string. For example "host1;host2" gives "host1". Throws if host is null.
		String[] hostComponents = this.host.split(";");
		return hostComponents[0];
	}

	/**
	 * Sets the value of the dstHost preference
	 */
	public GoCoderSettings setHost(String host) {
		this.host = host;
		this.putStringPreference("dstHost", this.host);

		return this;
	}

	/**
	 * Returns the stored value of the dstPort preference
	 */
	public Integer getPort() {
		return this.port;
	}

	/**
	 * Sets the value of the dstPort preference
	 */
	public GoCoderSettings setPort(Integer port) {
		this.port = port;
		this.putIntPreference("dstPort", this.port);

		return this;
	}

	/**
	 * Returns the value of the dstIsSecure preference
	 */
	public boolean isSecure() {
		return this.isSecure;
	}

	/**
	 * Returns the stored value of the dstApplication preference
	 */
	public String getApplication() {
		return this.application;
	}

	/**
	 * Sets the value of the dstApplication preference
	 */
	public GoCoderSettings setApplication(String application) {
		this.application = application;
		this.putStringPreference("dstApplication", this.application);

		return this;
	}

	/**
	 * Returns the stored value of the dstStreamName preference
	 */
	public String getStreamName() {
		return this.streamName;
	}

	/**
	 * Sets the value of the dstStreamName preference
	 */
	public GoCoderSettings setStreamName(String streamName) {
		this.streamName = streamName;
		this.putStringPreference("dstStreamName", this.streamName);

		return this;
	}

	/**
	 * Returns the stored value of the dstUserName preference
	 */
	public String getUserName() {
		return this.userName;
	}

	/**
	 * Sets the value of the dstUserName preference
	 */
	public GoCoderSettings setUserName(String userName) {
		this.userName = userName;
		this.putStringPreference("dstUserName", this.userName);

		return this;
	}

	/**
	 * Returns the stored value of the dstPassword preference
	 */
	public String getPassword() {
		return this.password;
	}

	/**
	 * Sets the value of the dstPassword preference
	 */
	public GoCoderSettings setPassword(String password) {
		this.password = password;
		this.putStringPreference("dstPassword", this.password);

		return this;
	}

	/**
	 * Returns the stored value of the videoEnable preference
	 */
	public Boolean getVideoEnable() {
		return this.videoEnable;
	}

	/**
	 * Sets the value of the videoEnable preference
	 */
	public GoCoderSettings setVideoEnable(Boolean videoEnable) {
		this.videoEnable = videoEnable;
		this.putBooleanPreference("videoEnable", this.videoEnable);

		return this;
	}

	/**
	 * Returns the stored value of the camera preference
	 */
	public Integer getCameraId() {
		return this.cameraId;
	}

	/**
	 * Sets the value of the camera preference
	 */
	public GoCoderSettings setCameraId(int cameraId) {
		this.cameraId = cameraId;
		this.putIntPreference("cameraID", this.cameraId);

		return this;
	}

	/**
	 * Returns the stored value of the videoFrameRate preference
	 */
	public Integer getVideoFrameRate() {
		return this.videoFrameRate;
	}

	/**
	 * Sets the value of the videoFrameRate preference
	 */
	public GoCoderSettings setVideoFrameRate(Integer videoFrameRate) {
		this.videoFrameRate = videoFrameRate;
		this.putIntPreference("videoFrameRate", this.videoFrameRate);

		return this;
	}

	/**
	 * Returns the stored value of the keyFrameInterval preference
	 */
	public Integer getKeyFrameInterval() {
		return this.keyFrameInterval;
	}

	/**
	 * Sets the value of the keyFrameInterval preference
	 */
	public GoCoderSettings setKeyFrameInterval(Integer keyFrameInterval) {
		this.keyFrameInterval = keyFrameInterval;
		this.putIntPreference("keyFrameInterval", this.keyFrameInterval);

		return this;
	}

	/**
	 * Returns the currently stored video Bitrate Index preference
	 */
	public Integer getVideoBitRateIndex() {
		return this.videoBitRateIndex;
	}

	/**
	 * Sets the value of the Video Bitrate Index preference
	 */
	public GoCoderSettings setVideoBitRateIndex(int videoBitRateIndex) {
		this.videoBitRateIndex = videoBitRateIndex;
		this.putIntPreference("videoBitRateIndex", this.videoBitRateIndex);

		return this;
	}

	/**
	 * Returns the current video Bitrate preference from the set index within it's parameters
	 */
	public Integer getVideoBitRate() {
		// Requires frameParameters to match a preset; getStreamParameters returns null otherwise.
		return getStreamParameters().getBitrate(this.videoBitRateIndex);
	}

	/**
	 * Returns the stored value of the audioEnable preference
	 */
	public Boolean getAudioEnable() {
		return this.audioEnable;
	}

	/**
	 * Sets the value of the audioEnable preference
	 */
	public GoCoderSettings setAudioEnable(Boolean audioEnable) {
		this.audioEnable = audioEnable;
		this.putBooleanPreference("audioEnable", this.audioEnable);

		return this;
	}

	/**
	 * Returns the currently stored audio channel preference
	 */
	public Integer getAudioChannels() {
		return this.audioChannels;
	}

	/**
	 * Returns the currently stored audio sample rate preference
	 */
	public Integer getAudioSampleRate() {
		return this.audioSampleRate;
	}

	/**
	 * Sets the value of the audioSampleRate preference
	 */
	public GoCoderSettings setAudioSampleRate(Integer audioSampleRate) {
		this.audioSampleRate = audioSampleRate;
		this.putIntPreference("audioSampleRate", this.audioSampleRate);

		return this;
	}

	/**
	 * Returns the currently stored audio Bitrate preference
	 */
	public Integer getAudioBitRate() {
		return this.audioBitRate;
	}

	/**
	 * Sets the value of the Audio Bitrate preference
	 */
	public GoCoderSettings setAudioBitRate(Integer audioBitRate) {
		this.audioBitRate = audioBitRate;
		this.putIntPreference("audioBitRate", this.audioBitRate);

		return this;
	}

	/**
	 * Returns the stored value of the streamParametersID preference
	 */
	public int getFrameParameters() {
		return this.frameParameters;
	}

	/**
	 * Gets the current streamParameters specification
	 */
	public VideoSize getStreamParameters() {
		// Presets are matched by their index field, not by their position in videoSizes. Returns
		// null when none matches.
		VideoSize streamParams = null;
		for(VideoSize preset : VideoSizeList.videoSizes) {
			if (preset.index == this.frameParameters) {
				streamParams = preset;
				break;
			}
		}
		return streamParams;
	}

	/**
	 * Sets the value of the streamParametersID preference
	 */
	public GoCoderSettings setFrameParameters(int frameParameters) {
		this.frameParameters = frameParameters;
		this.putIntPreference("frameParameters", this.frameParameters);

		return this;
	}

	/**
	 * Returns the currently selected stream description
	 */
	public String getStreamDescription() {
		Resources appResources = this.context.getResources();
		// When both video and audio are disabled, the description stays empty.
		String streamDesc = "";

		if ( this.videoEnable && this.audioEnable )
			streamDesc = appResources.getString(R.string.optionsSettingsStreamVideoAudio);
		else if ( this.videoEnable && !this.audioEnable )
			streamDesc = appResources.getString(R.string.optionsSettingsStreamVideo);
		else if ( !this.videoEnable && this.audioEnable )
			streamDesc = appResources.getString(R.string.optionsSettingsStreamAudio);

		return streamDesc;
	}

	/**
	 * Returns the current video frame size as WIDTHxHEIGHT
	 */
	public String getVideoSize() {
		String streamSize = "";

		// Requires frameParameters to match a preset, as in getVideoBitRate.
		streamSize = Integer.toString(this.getStreamParameters().width) + "x" + Integer.toString(this.getStreamParameters().height);

		return streamSize;
	}

	/**
	 * Returns the sharingURL preference
	 */
	public String getSharingURL() {
		return this.sharingURL;
	}

	/**
	 * Sets the sharingURL preference
	 */
	public GoCoderSettings setSharingURL(String sharingURL) {
		if (	sharingURL == null ||
			(sharingURL.length() > 0 && !sharingURL.matches("((https?):((//)|(\\\\))+[\\w\\d:#@%/;${}()~_?\\+-=\\\\\\.&]*)")) )
			return this;

		this.sharingURL = sharingURL;
		this.putStringPreference("sharingURL", this.sharingURL);

		return this;
	}

	/**
	 * Returns the sharingMessage preference
	 */
	public String getSharingMessage() {
		return this.sharingMessage;
	}

	/**
	 * Sets the sharingMessage preference
	 */
	public GoCoderSettings setSharingMessage(String sharingMessage) {
		this.sharingMessage = sharingMessage;
		this.putStringPreference("sharingMessage", this.sharingMessage);

		return this;
	}

	/**
	 * Returns the autoRestart preference
	 */
	public Boolean getAutoRestart() {
		return this.autoRestart;
	}

	/**
	 * Sets the autoRestart preference
	 */
	public GoCoderSettings setAutoRestart(Boolean autoRestart) {
		this.autoRestart = autoRestart;
		this.putBooleanPreference("autoRestart", this.autoRestart);

		return this;
	}

	/**
	 * Returns the cloudAccessToken preference
	 */
	public String getCloudAccessToken() {
		// A blank token counts as no token. That is why validateCloudConfig can clear the token by
		// storing "".
		return (this.cloudAccessToken != null && this.cloudAccessToken.trim().length() != 0 ? this.cloudAccessToken : null);
	}

	/**
	 * Sets the cloudAccessToken preference
	 */
	public void setCloudAccessToken(String cloudAccessToken) {
		this.cloudAccessToken = cloudAccessToken;
		this.putStringPreference("cloudAccessToken", this.cloudAccessToken);
	}

	/**
	 * Sets the cloudAutoStart preference
	 */
	public GoCoderSettings setCloudAutoStart(boolean cloudAutoStart) {
		this.cloudAutoStart = cloudAutoStart;
		this.putBooleanPreference("cloudAutoStart", this.cloudAutoStart);

		return this;
	}

	/**
	 * Stores the token and the auto-start flag along with a fingerprint of the connection fields.
	 * For example host "h", port 1935, application "live", stream "s", user "u" and password "p"
	 * give "h:1935:live:s:u:p".
	 */
	public GoCoderSettings saveCloudConfig(String cloudAccessToken, boolean cloudAutoStart) {
		// update app preferences
		this.cloudAccessToken = cloudAccessToken;
		this.putStringPreference("cloudAccessToken", this.cloudAccessToken);

		this.cloudAutoStart = cloudAutoStart;
		this.putBooleanPreference("cloudAutoStart", this.cloudAutoStart);

		// collect broadcast configuration into unique string
		ArrayList<String> configArray = new ArrayList<String>(6);
		configArray.add(this.getHost());
		configArray.add(Integer.toString(this.getPort()));
		configArray.add(this.getApplication());
		configArray.add(this.getStreamName());
		configArray.add(this.getUserName());
		configArray.add(this.getPassword());
		this.cloudLastConfig = TextUtils.join(":", configArray);
		this.putStringPreference("cloudLastConfig", this.cloudLastConfig);

		return this;
	}

	/**
	 * Must build the string from the same fields in the same order as saveCloudConfig, or a saved
	 * configuration never matches.
	 */
	public boolean matchesCloudConfig() {
		// collect broadcast configuration into unique string
		ArrayList<String> configArray = new ArrayList<String>(6);
		configArray.add(this.getHost());
		configArray.add(Integer.toString(this.getPort()));
		configArray.add(this.getApplication());
		configArray.add(this.getStreamName());
		configArray.add(this.getUserName());
		configArray.add(this.getPassword());
		String curConfig = TextUtils.join(":", configArray);

		return (curConfig.equals(this.cloudLastConfig));
	}

	/**
	 * Verifies that the broadcast configuration has not changed since saving
	 *  the Cloud configuration
	 */
	private boolean validateCloudConfig() {
		// Runs on every commit. If there is no token, or any connection field changed since
		// saveCloudConfig, the token is cleared and auto-start turned off. Only the stored
		// fingerprint is blanked; the field picks it up on the reload after the commit.
		boolean isValid = false;

		if (this.getCloudAccessToken() != null && this.matchesCloudConfig())
			isValid = true;
		else {
			this.setCloudAccessToken("");
			this.setCloudAutoStart(false);
			this.putStringPreference("cloudLastConfig", "");
		}

		return isValid;
	}

	/**
	 * Returns the lockStreamRotation preference
	 */
	public boolean getLockStreamRotation() {
		return this.lockStreamRotation;
	}

	/**
	 * Sets the lockStreamRotation preference
	 */
	public GoCoderSettings setLockStreamRotation(boolean lockStreamRotation) {
		this.lockStreamRotation = lockStreamRotation;
		this.putBooleanPreference("lockStreamRotation", this.lockStreamRotation);

		return this;
	}

	/**
	 * Returns an integer value for a requested numeric preference.  When it is not
	 *  stored, the integer parsed from the given default string resource is returned,
	 *  or zero if that resource can't be parsed.
	 */
	private int getIntPreference(String preferenceName, int defaultId) {
		// The resource default is parsed on every call, but a stored value always takes precedence
		// over it.
		int defaultValue = 0;

		try {
			defaultValue = Integer.parseInt(this.context.getString(defaultId));
		} catch (NumberFormatException e) {
			Log2.warn("Example.Broadcaster", "[FIXME] could not parse preference default value: " + preferenceName);
		}

		return this.preferences.getInt(preferenceName, defaultValue);
	}

	/**
	 * Returns a string value for a requested preference.  If the stored value does not
	 *  represent a string (or if it's not stored), a null value will be returned.
	 */
	private String getStringPreference(String preferenceName) {
		return this.preferences.getString(preferenceName, null);
	}

	/**
	 * Returns a string value for a requested preference.  If it's not stored, the
	 *  string represented by preferenceDefault will be returned.
	 */
	private String getStringPreferenceOrDefault(String preferenceName, int preferenceDefault) {
		// A negative resource id gives null as the default instead of a resource lookup.
		return this.preferences.getString(preferenceName, preferenceDefault < 0 ? null : this.context.getString(preferenceDefault));
	}

	/**
	 * Writes an integer preference to the application's storage
	 */
	private GoCoderSettings putIntPreference(String preferenceName, Integer preferenceValue) {
		// All put methods share one lazily opened editor, guarded by the lock, so writes made from
		// several setters land in the same commit.
		synchronized (this.lock) {
			if (this.editor == null)
				this.editor = this.preferences.edit();

			this.editor.putInt(preferenceName, preferenceValue);

			return this;
		}
	}

	/**
	 * Writes a boolean preference to the application's storage
	 */
	private GoCoderSettings putBooleanPreference(String preferenceName, boolean preferenceValue) {
		synchronized (this.lock) {
			if (this.editor == null)
				this.editor = this.preferences.edit();

			this.editor.putBoolean(preferenceName, preferenceValue);

			return this;
		}
	}

	/**
	 * Writes a string preference to the application's storage
	 */
	private GoCoderSettings putStringPreference(String preferenceName, String preferenceValue) {
		synchronized (this.lock) {
			if (this.editor == null)
				this.editor = this.preferences.edit();

			this.editor.putString(preferenceName, preferenceValue);

			return this;
		}
	}

	/**
	 * Attempts to return the parsed integer value from a string, allowing for reasonable
	 *  fallbacks in the case of malformed strings or unavailable source data
	 *
	 * Returns defaultValue when inputValue does not hold a valid integer string.
	 */
	private static int parseIntOrDefault(String inputValue, int defaultValue)
	{
		int fallbackValue = defaultValue;
		if (inputValue != null) {
			inputValue = inputValue.trim();
			// The pattern lets decimals such as "1.5" through, but parseInt then throws and the
			// default is kept. " 42 " gives 42. "abc" gives the default, and so does a value
			// beyond int range.
			if (inputValue.matches("[-+]?\\d*\\.?\\d+")) {
				try {
					fallbackValue = Integer.parseInt(inputValue);
				} catch (NumberFormatException e) {
					fallbackValue = defaultValue;
				}
			}
		}

		return fallbackValue;
	}

	/**
	 * Returns inputValue, or defaultValue when the source data holds no such value
	 */
	private static String valueOrDefault(String inputValue, String defaultValue)
	{
		return (inputValue != null) ? inputValue : defaultValue;
	}

	/**
	 * Closes the SharedPreferenceEditor, finalizing any stored changes
	 *  and writing them to storage.
	 */
	public boolean commitPreferences() {
		synchronized (this.lock) {
			boolean success = false;

			try {
				// Stamps the running app's versionCode so that migratePreferences can tell which
				// version wrote the stored values. A failed package lookup is caught below and
				// returns false.
				if (this.editor == null)
					this.editor = this.preferences.edit();

				// update the preferences version
				PackageManager pm = this.context.getPackageManager();
				PackageInfo appInfo = pm.getPackageInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
				this.putIntPreference("preferencesVersion", appInfo.versionCode);

				// check whether cloud config is valid before saving it
				this.validateCloudConfig();

				// try saving the preferences
				boolean changesSaved = this.editor.commit();
				// Reloads so the fields reflect what was stored, including the forced audio values
				// and any cloud state cleared above. synchronized is reentrant, so a nested commit
				// from migratePreferences during the reload cannot deadlock.
				if (changesSaved)
					this.loadPreferences();

				success = true;

			} catch (Exception e) {
				Log2.error("Example.Broadcaster", "An exception occurred saving application preferences", e);
				success = false;

			} finally {

				// The editor is always dropped, even after an exception, so staged edits from a
				// failed commit are lost. The next put opens a fresh editor.
				this.editor = null;
			}

			return success;
		}
	}

	/**
	 * Returns a string representation of the application preferences and current
	 *  settings, where appropriate
	 */
	@Override
	public String toString() {
		// The password and the cloud token are not included. Requires frameParameters to match a
		// preset.
		StringBuffer settings = new StringBuffer("GoCoderSettings: ");

		settings.append("dstHost: " + this.host + ", ");
		settings.append("dstPort: " + this.port + ", ");
		settings.append("dstIsSecure: " + this.isSecure + ", ");
		settings.append("dstApplication: " + this.application + ", ");
		settings.append("dstStreamName: " + this.streamName + ", ");
		settings.append("dstUserName: " + this.userName + ", ");
		settings.append("sharingURL: " + this.sharingURL + ", ");
		settings.append("sharingMessage: " + this.sharingMessage + ", ");
		settings.append("lockStreamRotation: " + this.lockStreamRotation + ", ");
		settings.append("videoEnable: " + this.videoEnable + ", ");
		settings.append("camera: " + this.cameraId + ", ");
		settings.append("streamParametersID: " + this.getFrameParameters() + ", ");
		settings.append("videoWidth: " + this.getStreamParameters().width + ", ");
		settings.append("videoHeight: " + this.getStreamParameters().height + ", ");
		settings.append("videoBitRateIndex: " + this.getVideoBitRateIndex() + ", ");
		settings.append("videoBitRate: " + this.getVideoBitRate() + ", ");
		settings.append("videoFrameRate: " + this.videoFrameRate + ", ");
		settings.append("audioEnable: " + this.audioEnable + ", ");
		settings.append("audioSampleRate: " + this.audioSampleRate + ", ");
		settings.append("audioChannels: " + this.audioChannels + ", ");
		settings.append("audioBitRate: " + this.audioBitRate);

		return settings.toString();
	}

	/**
	 * Version 0 means nothing was stored yet. Values written before version 51 get their key frame
	 * interval converted using the frame rate. The commit stamps the current version, so the
	 * conversion runs only once. Failures are logged and not rethrown, so loading still completes.
	 */
	private void migratePreferences() {
		// preferencesVersion 0 indicates that no preferences were stored yet, so no
		//  migration is necessary
		if (this.preferencesVersion == 0)
			return;

		try {
			// preferences stored before version 51 need their key frame interval converted
			if (this.preferencesVersion < 51) {
				this.setKeyFrameInterval(StreamUtils.toKeyFrameInterval(this.keyFrameInterval, this.videoFrameRate));
				this.commitPreferences();
			}

		} catch (Exception e) {
			Log2.error("Example.Broadcaster", "Unable to migrate preferences", e);
		}
	}
}
