/*
 * Keeps listeners in insertion order and forwards numbered events to them.
 */
package com.lanteza.gocoder;

import java.util.ArrayList;

public class ListenerList {
	private ArrayList<Listener> listeners = new ArrayList<Listener>();
	
	public ListenerList(){
	}
	
	public void addListener(Listener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Code 0 maps to started, 2 to paused, 3 to stopped and 5 to reset; any other code calls
	 * nothing. A listener added twice is called twice.
	 */
	public void dispatchEvent(int eventType) {
		for (Listener listener:listeners) {
			switch (eventType) {
			case 0 :
				listener.onStarted();
				break;
			case 2 :
				listener.onPaused();
				break;
			case 3 :
				listener.onStopped();
				break;
			case 5 :
				listener.onReset();
				break;
			}
		}
	}
}
