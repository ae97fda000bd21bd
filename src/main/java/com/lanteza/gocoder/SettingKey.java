/*
 * Keys for server settings rows; ServerSettingsDialog lists HOST, APPLICATION and LOGIN.
 */
package com.lanteza.gocoder;

enum SettingKey {
	HOST,
	APPLICATION,	
	LOGIN,
	ABOUT
}
