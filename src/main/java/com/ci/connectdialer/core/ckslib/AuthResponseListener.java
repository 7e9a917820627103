/*
 * Callbacks that CksNativeLibrary uses to pass authentication, registration and configuration
 * events to a single registered receiver. Address arrays arrive together with their entry counts,
 * exactly as they were received.
 */
package com.ci.connectdialer.core.ckslib;

public interface AuthResponseListener 
{
	public void ReRegister();
	public void onReady();
	
	public void usingNewAuthSettings(int authCount, byte[] authIps);
	public void UpdateDialerInformation();
	public void StoreReportAddress(byte[] address, int count) ;
	public void StoreServerAddress(byte[] address, int count);
	public void RegistrationCompleted(byte[] address, int count, String mcc, String mnc);
	public void UseCachedAuthSettings();
	public void authenticationVoid();
	public void authenticationTimeOut() ;
	public void reAuthenticate();
	
}
