/*
 * Named item with a selection flag, exposed through plain getters and setters, with no JSON
 * parsing, unlike the other shown BaseObject models.
 */
package com.telratra.boya.mvc.model;

public class DayFound extends BaseObject{

	private String name;
	private boolean flagSel;
	
	
	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public boolean isFlagSel() {
		return flagSel;
	}


	public void setFlagSel(boolean flagSel) {
		this.flagSel = flagSel;
	}
	private static final long serialVersionUID = 1L;


	@Override
	public String toString() {
		return null;
	}


	@Override
	public boolean equals(Object paramObject) {
		return false;
	}


	@Override
	public int hashCode() {
		return 0;
	}
}
