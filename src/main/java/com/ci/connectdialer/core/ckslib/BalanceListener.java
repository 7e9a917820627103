/*
 * Receives the result of a balance URL request from CksNativeLibrary: either the URL itself or a
 * timeout notice.
 */
package com.ci.connectdialer.core.ckslib;

public interface BalanceListener 
{
	public void onBalanceUrlResponse(String url);
	public void onBalanceURLRequestTimeout();
}
