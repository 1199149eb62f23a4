// Stand-in for the ad SDK: a request for one ad, and why a load fails.
package com.google.ads;

public class AdRequest
{
	public enum ErrorCode
	{
		NETWORK_ERROR
	}
}
