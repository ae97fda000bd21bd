/*
 * Closes a publisher's connection on a separate thread; WowzaPublisher.stop starts it and waits
 * for it to finish.
 */
package com.lanteza.gocoder.broadcast;

class StopThread extends Thread {
	final WowzaPublisher owner;

    StopThread(WowzaPublisher ownerObject, String name){
        super(name);
        owner = ownerObject;
    }
	
	public void run(){
        // the session is cleared when connecting fails
        if (owner.session != null) {
            owner.session.closeConnection();
        }
	}
}
