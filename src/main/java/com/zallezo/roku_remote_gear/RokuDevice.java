/*
 * Serializable description of one Roku: the uuid from SSDP discovery, its location URL, a display
 * name and a sort index. Equality uses only the uuid, and natural ordering uses the friendly name.
 */
package com.zallezo.roku_remote_gear;

import java.io.Serializable;

public class RokuDevice implements Serializable, Comparable {

	private String uuid = null;
	private String location = null;
	private String friendlyName = null;
	private boolean selected = false;
	private int sortIndex = -1;

	public RokuDevice(){
	}
	
	public RokuDevice(int sortIndex, String uuid, String location, String friendlyName){
		this.sortIndex = sortIndex;
		this.uuid = uuid;
		this.location = location;
		this.friendlyName = friendlyName;
	}
	
	public RokuDevice(String uuid, String location, String friendlyName){
		this(-1, uuid, location, friendlyName);
	}
	
	/**
	 * Returns 0 whenever either name is null, so an unnamed device sorts as equal to any other
	 * device.
	 */
	public int compareByName(RokuDevice other) {
		int result = 0;
		if (this.getFriendlyName() != null && other.getFriendlyName() != null){
			result = this.getFriendlyName().compareTo(other.getFriendlyName());
		}
		return result;
	}

	public String getUrl(){
		return uuid == null ? "http://" + getHost() + ":8060/" : location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
	
	public String getHost(){
		String host = location;
		if (location != null) {
			// Removes every occurrence of the scheme and the ":8060/" suffix, leaving a bare host.
			host = location.replaceAll("http://","").replaceAll(":8060/","");
		}
		return host;
	}

	public void setFriendlyName(String friendlyName){
		this.friendlyName = friendlyName;
	}

	public int getSortIndex(){
		return sortIndex;
	}

	public int compareTo(Object another) {
		return this.compareByName((RokuDevice)another);
	}

	public String getUuid() {
		return uuid;
	}

	public String getLocation() {
		return location;
	}
	
	@Override
	public boolean equals(Object o){
		return this.getUuid() != null ? this.getUuid().equals(((RokuDevice)o).getUuid()) : false;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String toString(){
		return this.friendlyName;
	}
}
