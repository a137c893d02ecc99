package com.telratra.boya.mvc.model;

/**
 * EventBus event for the pavilion detail page (e.g. a comment was sent and the list must reload).
 */
public class ActionPdetail {
	private int type;

	public ActionPdetail(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
