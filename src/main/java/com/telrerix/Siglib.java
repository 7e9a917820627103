/*
 * Binds Java to the native "siglib" library. Most methods are native calls into it. The methods
 * with empty bodies do nothing here, and a subclass can override them, since neither the class nor
 * they are final. Construction loads the library and runs init, and the loaded field records
 * whether the load succeeded. ReadyToAuthenticate is the one non-native method with a body: it
 * forwards straight to the native doAuthentication.
 */
package com.telrerix;

import android.util.Log;

public class Siglib {
  /**
   * Becomes true only once System.loadLibrary has returned. It stays false if loading throws, so
   * callers can check it before invoking any native method.
   */
  public boolean loaded = false;
  
  /**
   * Each new instance attempts the load and runs init again. A repeated System.loadLibrary of an
   * already loaded library in the same class loader does nothing, but init is still called every
   * time.
   */
  public Siglib() {
    loadLibrary();
  }
  
  public native String EncryptDecryptAndReturnValue(String value, String key);
  
  public native String GetAAAcsp();
  
  public native int GetComponentVersion();
  
  public native boolean IsReady();
  
  public native void SendDtmf(int digit);
  
  public native void SendDtmfSipInfo(int digit);
  
  public native void SetPingIntervalTime(int interval);
  
  public native void AcceptCall();
  
  /**
   * The empty methods like this one have no effect unless a subclass overrides them.
   */
  public void AuthenticationTimeout() {}
  
  public void AuthenticationVoid() {}
  
  public void BufferAndSerializeRtp(boolean enabled) {}
  
  public native void CallToNumber(String number);
  
  public native void CancelCall();
  
  public native void ConnectBalanceServer();
  
  public native void ConnectionLost();
  
  public native void ConnectionStablished();
  
  public native String GetAuthAddress();
  
  public native String GetAuthProtocolVersion();
  
  public native String GetDnsAddress();
  
  public native String GetVpnAddress();
  
  public native int GetVpnProtocolVersion();
  
  public void IncommingCallFrom(String caller) {}
  
  public void ReAuthenticate() {}
  
  /**
   * Each address or port list is passed as a count followed by a byte array.
   */
  public void ReRegister(int vpnCount, byte[] vpnIps, int udpCount, byte[] udpPorts, int tcpCount, byte[] tcpPorts, int tlsCount, byte[] tlsPorts, boolean httpdSupported, String frontDomain, String subDomain, String appDomain, int httpdCount, byte[] httpdPorts, String profileId, String name, String ivr, String footer, String language, String iso, long timestamp) {}
  
  /**
   * Unlike the neighbouring empty methods, this one acts: it calls doAuthentication at once. An
   * override that skips super drops that call.
   */
  public void ReadyToAuthenticate() {
    doAuthentication();
  }
  
  public void RegistrationCompleted(byte[] sessionKey, int sessionKeyLength, byte[] serverAddress, int serverCount, byte[] reportAddress, int reportCount, boolean enableReporting, int keepAliveTime, boolean enableTls, String domain, boolean authDomainReachable, String mcc, String mnc) {}
  
  public native void ReportException(String message);
  
  public native void RequestBalance();
  
  public native void RequestBalanceUrl();
  
  public native void SendBusy();
  
  public native void SendRtp(byte[] packet);
  
  public native void SetAddresses(int authCount, byte[] authIps, int dnsCount, byte[] dnsIps);
  
  public native void SetAuthDomainResolved(boolean resolved);
  
  public native void SetHold(boolean hold);
  
  public native void SetLocalSocketPort(int port);
  
  public native void SetMute(boolean mute);
  
  public native void SilentPacket(byte[] packet);
  
  public void StoreReportAddress(byte[] address, int count) {}
  
  public void StoreServerAddress(byte[] address, int count) {}
  
  public void UpdateDialerInformation(String dialerName, String dialerVersion, String dialerInfo, long timestamp) {}
  
  public void UpdateDialerState(int state, String message) {}
  
  public void UpdateInfo(String info, int code) {}
  
  public void UseCashedAuthSettings() {}
  
  public native void balanceURLRequestTimeout();
  
  public native void connectAuthServer();
  
  public native void connectVpn();
  
  public native void doAuthentication();
  
  public native void init();
  
  public void loadLibrary() {
    try {
      System.loadLibrary("siglib");
      // Set before init runs, so loaded stays true even if init then throws. The flag reflects the
      // library load, not the initialisation.
      this.loaded = true;
      init();
    } catch (Exception | UnsatisfiedLinkError exception) {
      Log.e("", exception.toString());
    } 
  }
  
  public native void onExit();
  
  public void receivedBalance(String balance) {}
  
  public void receivedBalanceURL(String url) {}
  
  public void receivedRtp(byte[] packet, int length, int packetId) {}
  
  public native void sendAuthCSUM(int number1, int number2, String checksum);
  
  public native void setCachedAttributes(int vpnCount, byte[] vpnIps, int udpCount, byte[] udpPorts, int tcpCount, byte[] tcpPorts, int tlsCount, byte[] tlsPorts, boolean httpdSupported, int httpdCount, byte[] httpdPorts, String frontDomain, String subDomain, String appDomain, String profileId, String name, String ivr, String footer);
  
  public native void setCredentials(int client, String clientType, String osVersion, String model, String proxyIdentity, String mcc, String mnc, int opcode, String user, String password, String phoneNumber, int cacheOpcode, long lastAuthUpdate, int versionMajor, int versionMinor, String fullVersion, int connectivity, boolean newAuthSettings, int successProtocol, boolean mccMncOverridden, boolean customAuth, boolean cacheAllowed);
  
  public native void setCustomAuth(String value, boolean enabled);
  
  public native void setPlatinumOpcode(int opcode);
  
  public native void setReportSettings(boolean enabled);
  
  public native void useCustomAuth(boolean enabled);
  
  public void usingNewAuthSettings(int vpnCount, byte[] vpnIps, int udpCount, byte[] udpPorts, int tcpCount, byte[] tcpPorts, int tlsCount, byte[] tlsPorts, boolean httpdSupported, int httpdCount, byte[] httpdPorts, String frontDomain, String subDomain, String appDomain, String profileId, String name, String ivr, long timestamp, int dnsCount, byte[] dnsIps, int authCount, byte[] authIps, String footer, String language, String iso) {}
}
