package com.telratra.boya.mvc.model;

/**
 * App-wide EventBus event identified by type. The event detail page also uses it to hand one
 * row (index) back to the list: its sign-up count and state, and whether the user signed up
 * (flagResult) or cancelled (flagCancel).
 */
public class ActionEvent {
	private int type;
	private int index;
	private int sign;
	private int state;
	private boolean flagResult;
	private boolean flagCancel;

	public ActionEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getSign() {
		return sign;
	}

	public void setSign(int sign) {
		this.sign = sign;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isFlagResult() {
		return flagResult;
	}

	public void setFlagResult(boolean flagResult) {
		this.flagResult = flagResult;
	}

	public boolean isFlagCancel() {
		return flagCancel;
	}

	public void setFlagCancel(boolean flagCancel) {
		this.flagCancel = flagCancel;
	}
}
