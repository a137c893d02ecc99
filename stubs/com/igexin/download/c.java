/*
 * Stand-in for part of the igexin (Getui) push SDK: the listener that the SDK's download list calls
 * with its downloads whenever one of them changes. com.igexin.increment.service.a, the notifier of
 * the SDK's pushed-app downloads, implements it.
 */
package com.igexin.download;

import java.util.Collection;

public interface c {

	/**
	 * Called with every download the SDK holds.
	 */
	void a(Collection<a> downloads);
}
