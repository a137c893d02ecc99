/*
 * Stand-in for ShareSDK's OnekeyShareTheme (cn.sharesdk.onekeyshare), which no package registry
 * serves: the look of the share sheet. The stand-in OnekeyShare always uses Android's chooser.
 */
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
	CLASSIC
}
