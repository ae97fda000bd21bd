package com.lanteza.gocoder;

/**
 * Enumeration to indicate the type of attribute represented
 *  by the list item
 */
enum SettingsSection {
	/**
	 * HOLDER has no case in ConnectSettingsItemClickListener, so it must never be added to that
	 * list.
	 */
	HOLDER,
	CLOUD,
	ENGINE,
	ABOUT
}
