package com.telratra.boya.mvc.model;

/**
 * EventBus event posted after a pavilion sign-in; index is the row of the signed pavilion in the
 * list that opened the detail page.
 */
public class Action {
	private int index;

	public Action(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
