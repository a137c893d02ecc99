package com.telratra.boya.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson used to turn server replies (Jresp) to and from JSON text.
 */
public class GsonUtil {

	public static Gson create() {
		return new GsonBuilder().create();
	}
}
