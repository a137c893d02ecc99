package com.telratra.boya.mvc.model;

/**
 * EventBus event carrying a location fix: type says which screen asked for it, mapType which
 * map the coordinates belong to, addr the address text of the fix.
 */
public class ActionLocation {
	private int type;
	private int mapType;
	private String addr;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}
}
