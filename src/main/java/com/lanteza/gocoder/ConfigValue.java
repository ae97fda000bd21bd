/*
 * Plain mutable holder pairing a display label with an enabled flag.
 */
package com.lanteza.gocoder;

public class ConfigValue {
	public String label;
	public boolean enabled;
	
	  public ConfigValue() {
		    super();
	  }
}
