package com.telrerix;

import android.util.Log;

/**
 * Java side of the native "siglib" library. Native methods work only after loadLibrary has
 * succeeded. The empty non-native methods do nothing here; subclasses can override them.
 */
public class Siglib {
  public boolean loaded = false;
  
  /**
   * Every instance loads the library and runs init, so each construction repeats the native setup.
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
   * Does nothing here; subclasses override it to receive these values.
   */
  public void ReRegister(int length1, byte[] data1, int length2, byte[] data2, int length3, byte[] data3, int length4, byte[] data4, boolean flag, String text1, String text2, String text3, int length5, byte[] data5, String text4, String text5, String text6, String text7, String text8, String text9, long value) {}
  
  /**
   * Starts native authentication immediately, on the caller's thread.
   */
  public void ReadyToAuthenticate() {
    doAuthentication();
  }
  
  /**
   * Does nothing here; subclasses override it to receive these values.
   */
  public void RegistrationCompleted(byte[] data1, int length1, byte[] data2, int length2, byte[] data3, int length3, boolean flag1, int number, boolean flag2, String text1, boolean flag3, String text2, String text3) {}
  
  public native void ReportException(String message);
  
  public native void RequestBalance();
  
  public native void RequestBalanceUrl();
  
  public native void SendBusy();
  
  public native void SendRtp(byte[] packet);
  
  public native void SetAddresses(int firstLength, byte[] firstAddress, int secondLength, byte[] secondAddress);
  
  public native void SetAuthDomainResolved(boolean resolved);
  
  public native void SetHold(boolean hold);
  
  public native void SetLocalSocketPort(int port);
  
  public native void SetMute(boolean mute);
  
  public native void SilentPacket(byte[] packet);
  
  public void StoreReportAddress(byte[] address, int length) {}
  
  public void StoreServerAddress(byte[] address, int length) {}
  
  public void UpdateDialerInformation(String text1, String text2, String text3, long value) {}
  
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
      // Set before init, so loaded stays true even if init throws.
      this.loaded = true;
      init();
    } catch (Exception | UnsatisfiedLinkError exception) {
      Log.e("", exception.toString());
    } 
  }
  
  public native void onExit();
  
  public void receivedBalance(String balance) {}
  
  public void receivedBalanceURL(String url) {}
  
  public void receivedRtp(byte[] packet, int offset, int length) {}
  
  public native void sendAuthCSUM(int number1, int number2, String checksum);
  
  public native void setCachedAttributes(int length1, byte[] data1, int length2, byte[] data2, int length3, byte[] data3, int length4, byte[] data4, boolean flag, int length5, byte[] data5, String text1, String text2, String text3, String text4, String text5, String text6, String text7);
  
  public native void setCredentials(int number1, String text1, String text2, String text3, String text4, String text5, String text6, int number2, String text7, String text8, String text9, int number3, long value, int number4, int number5, String text10, int number6, boolean flag1, int number7, boolean flag2, boolean flag3, boolean flag4);
  
  public native void setCustomAuth(String value, boolean enabled);
  
  public native void setPlatinumOpcode(int opcode);
  
  public native void setReportSettings(boolean enabled);
  
  public native void useCustomAuth(boolean enabled);
  
  public void usingNewAuthSettings(int length1, byte[] data1, int length2, byte[] data2, int length3, byte[] data3, int length4, byte[] data4, boolean flag, int length5, byte[] data5, String text1, String text2, String text3, String text4, String text5, String text6, long value, int length6, byte[] data6, int length7, byte[] data7, String text7, String text8, String text9) {}
}
