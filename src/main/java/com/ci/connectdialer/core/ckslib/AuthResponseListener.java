package com.ci.connectdialer.core.ckslib;

/**
 * Callbacks forwarded from CksNativeLibrary during authentication and registration, always invoked
 * on the thread that delivers the native callback.
 */
public interface AuthResponseListener 
{
	public void ReRegister();
	public void onReady();
	
	public void usingNewAuthSettings(int backupPort, byte[] backupAddress);
	public void UpdateDialerInformation();
	public void StoreReportAddress(byte[] address, int port) ;
	public void StoreServerAddress(byte[] address, int port);
	public void RegistrationCompleted(byte[] address, int port, String user, String token);
	public void UseCachedAuthSettings();
	public void authenticationVoid();
	public void authenticationTimeOut() ;
	public void reAuthenticate();
	
}
