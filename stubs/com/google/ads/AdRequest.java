// Stand-in for the old AdMob SDK's request (com.google.ads). It carries nothing; loads in this
// stand-in always succeed, so ErrorCode has no values.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {}

	public AdRequest() {}
}
