/*
 * Serializable base that makes each model supply its own toString, equals and hashCode.
 */
package com.telratra.boya.mvc.model;

import java.io.Serializable;

public abstract class BaseObject implements Serializable {
	public abstract String toString();

	public abstract boolean equals(Object paramObject);

	public abstract int hashCode();
}
