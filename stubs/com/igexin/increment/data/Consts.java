/*
 * Stand-in for part of the igexin (Getui) push SDK: its constants. verifyCode goes with the SDK's
 * install intents so that their receiver can tell they came from this process; it is made anew at
 * each start.
 */
package com.igexin.increment.data;

import java.util.UUID;

public class Consts {

	public static final String verifyCode = UUID.randomUUID().toString();
}
