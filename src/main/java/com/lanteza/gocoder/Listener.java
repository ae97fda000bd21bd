/*
 * Callback base whose four hooks do nothing until a subclass overrides them.
 */
package com.lanteza.gocoder;

public class Listener {
	public void onStarted() {
		;
	}
	
	public void onPaused() {
		;
	}
	
	public void onStopped() {
		;
	}
	
	public void onReset() {
		;
	}
}
