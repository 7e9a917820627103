/*
 * Receives each dialer state with a string; CksNativeLibrary passes "" rather than null.
 */
package com.ci.connectdialer.core.ckslib;

import com.telrerix.DialerState;

public interface StatusListener 
{
	void onState(DialerState state, String accountInfo);
}
