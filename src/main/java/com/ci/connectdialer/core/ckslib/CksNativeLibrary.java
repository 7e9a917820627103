/*
 * Singleton bridge over Siglib. Its overridden callbacks save received configuration through
 * DialerPreferences, forward events to the one StatusListener, AuthResponseListener and
 * BalanceListener currently held, and track the last dialer state in oldState. Received RTP
 * packets go to the shared rtpQueue, either directly or, while DialerController.bufferRtp is set,
 * through a five-slot reorder buffer. That buffer is kept in the parallel indexList and
 * packetList. A callback that arrives with no listener attached only logs or does nothing, so
 * listeners must be added for events to reach the app.
 */
package com.ci.connectdialer.core.ckslib;

import android.util.Log;

import com.ci.connectdialer.core.audio.RtpPacket;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.DialerController;
import com.ci.connectdialer.core.utilities.DialerPreferences;
import com.ci.connectdialer.core.utilities.PreferenceUtils;
import com.telrerix.DialerState;
import com.telrerix.Siglib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class CksNativeLibrary extends Siglib
{
	/**
	 * Volatile so that the unsynchronized first null check in getInstance sees a fully constructed
	 * instance. The field is cleared again by onExit and by a failed load.
	 */
	private static volatile CksNativeLibrary lib;
	/**
	 * isSequential uses this value and MAX_RTP_PACKET_ID to detect wraparound: a last id above
	 * 65335 followed by a new id below 200 counts as following it.
	 */
	private static final int RTP_THRESHOLD = 200;
	private static final int MAX_RTP_PACKET_ID = 65335;
	/**
	 * Maximum number of buffered packets. When the buffer reaches this size, the head is released
	 * even if an earlier id is still missing.
	 */
	private static final int BUFFER_SIZE = 5;
	
	private StatusListener statusListener;
	private AuthResponseListener authListener;
	private BalanceListener balanceListener;
	
	/**
	 * Last state reported through UpdateDialerState or RegistrationCompleted. It is used to drop
	 * repeated states and to tag log calls.
	 */
	private DialerState oldState = DialerState.EAccessPoint;
	
	
	/**
	 * Capacity is 100, and put blocks while the queue is full, so receivedRtp waits for the
	 * consumer. The queue is static, so it outlives an instance that onExit discards.
	 */
	public static final BlockingQueue<RtpPacket> rtpQueue = new ArrayBlockingQueue<RtpPacket>(100);
	
	/**
	 * indexList holds the packet ids in the same order as packetList, and both lists are inserted
	 * into and removed from at the same position.
	 */
	private List<Integer> indexList;
	private List<RtpPacket> packetList;
	/**
	 * Stays 0 until initRtpQueue sets it to -1. The value -1 makes the next buffered packet
	 * release immediately.
	 */
	private int mLastQueuedIndex;
	
	private CksNativeLibrary() {
		indexList = new ArrayList<Integer>(BUFFER_SIZE);
		packetList = new ArrayList<RtpPacket>(BUFFER_SIZE);
	}
	
	/**
	 * Retrieves the instance of the native library, creating it if necessary
	 * @return The native library, or null if it could not be loaded
	 */
	public static CksNativeLibrary getInstance()
	{
		if(lib == null)
		{
			synchronized (CksNativeLibrary.class) 
			{
				if(lib == null)
				{
					lib = new CksNativeLibrary();	
					// When loading fails, lib is cleared, so later calls try again rather than
					// return the unloaded instance.
					if(!lib.loaded)
					{
						lib = null;
						return null;
					}
					
					// Reads the preference through CksTabService's context, so the service must
					// have set that context before the first successful load.
					lib.SetAuthDomainResolved(PreferenceUtils.getBooleanPref(CksTabService.getAppContext(), DialerPreferences.authDomainResolved, false));
				}
			}		
		}
		return lib;
	}
	
	public void addStatusListener(StatusListener listener)
	{
		// Replaces any previous listener, because only one of each kind is held.
		this.statusListener = listener;				
	}
	
	public void addAuthResponseListener(AuthResponseListener listener)
	{
		this.authListener = listener;
	}
	
	public void addBalanceListener(BalanceListener listener)
	{
		this.balanceListener = listener;
	}
	
	public DialerState getState()
	{
		return oldState;
	}
	
	@Override
	public void receivedBalance(String balance) 
	{	
		// A null balance, or a missing listener, goes only to the logger.
		if(statusListener != null && balance != null)
			statusListener.onState(DialerState.JBalanceReceived, balance);
		else
			CksLogger.printError(oldState, "CksNativeLibrary:receivedBalance", "Failed");	
		
	}

	@Override
	public void onExit() {
		super.onExit();
		// Clearing the singleton makes the next getInstance create and load a fresh instance.
		lib = null;
	}

	@Override
	public void ReadyToAuthenticate() 
	{
		if(authListener != null)
			authListener.onReady();
		else
			CksLogger.printError(oldState, "CksNativeLibrary:ReadyToAuthenticate", "Failed");
	}

	@Override
	public void AuthenticationVoid() 
	{
		if(authListener != null)
		{
			// Moves the state to EReconnecting with "Not Found" before notifying the listener.
			// When no listener is attached, neither step happens.
			UpdateDialerState(DialerState.EReconnecting.getCode(), "Not Found");
			authListener.authenticationVoid();
		}
	}

	@Override
	public void UseCashedAuthSettings() 
	{	
		if(authListener != null)
			authListener.UseCachedAuthSettings();
		else
			CksLogger.printError(oldState, "CksNativeLibrary:UseCashedAuthSettings", "Failed");
	}

	@SuppressWarnings("deprecation")
	@Override
	public void RegistrationCompleted(byte[] sessionKey, int sessionKeyLength, byte[] serverAddress, int serverCount, byte[] reportAddress, int reportCount, boolean enableReporting,
			int keepAliveTime, boolean enableTls, String domain, boolean authDomainReachable, String mcc, String mnc) 
	{
		// Set directly rather than through UpdateDialerState, so a later UpdateDialerState with
		// ERegistered is dropped as a repeat.
		oldState = DialerState.ERegistered;
		// If saving throws, neither listener is notified and the exception is only printed.
		try
		{
			DialerPreferences.saveAuthConfig(CksTabService.getAppContext(), sessionKey, sessionKeyLength, serverAddress, serverCount, reportAddress, reportCount, enableReporting,
				keepAliveTime, enableTls, domain, authDomainReachable);
			if(authListener != null)
				authListener.RegistrationCompleted(serverAddress, serverCount, mcc, mnc);		
			if(statusListener != null)
				statusListener.onState(DialerState.ERegistered, "");
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void StoreReportAddress(byte[] address, int count)
	{
		// The address is saved before the listener is told, so preferences already hold it when
		// StoreReportAddress runs. StoreServerAddress below saves nothing.
		DialerPreferences.saveReportAddress(CksTabService.getAppContext(), address, count);
		if(authListener != null)
			authListener.StoreReportAddress(address, count);
	}

	@Override
	public void StoreServerAddress(byte[] address, int count)
	{
		if(authListener != null)
			authListener.StoreServerAddress(address, count);
	}

	@Override
	public void UpdateDialerInformation(String dialerName, String dialerVersion, String dialerInfo, long timestamp)
	{
		DialerPreferences.saveDialerInformation(CksTabService.getAppContext(), dialerName, dialerVersion, dialerInfo, timestamp);
		if(authListener != null)
			authListener.UpdateDialerInformation();
	}

	@Override
	public void UpdateInfo(String info, int length)
	{
		Log.d("UpdateInfo", "UpdateInfo: " + info + "\nLength: " + length);
	}

	@Override
	public void AuthenticationTimeout() 
	{
		if(authListener != null)
		{
			// Same pattern as AuthenticationVoid, but with "Search Timeout". Here, a missing
			// listener is logged instead.
			UpdateDialerState(DialerState.EReconnecting.getCode(), "Search Timeout");
			authListener.authenticationTimeOut();
		}else
			CksLogger.printError(oldState, "CksNativeLibrary:AuthenticationTimeOut", "Failed");
	}

	@Override
	public void ReRegister(int vpnCount, byte[] vpnIps, int udpCount, byte[] udpPorts, int tcpCount, byte[] tcpPorts, int tlsCount, byte[] tlsPorts,
			boolean httpdSupported, String frontDomain, String subDomain, String appDomain, int httpdCount, byte[] httpdPorts, String profileId, 
			String name, String ivr, String footer, String language, String iso, long timestamp) 
	{
		DialerPreferences.saveServerConfigCached(CksTabService.getAppContext(), vpnCount, vpnIps, udpCount, udpPorts, tcpCount, 
				tcpPorts, tlsCount, tlsPorts, httpdSupported, frontDomain, subDomain, appDomain, httpdCount, httpdPorts, profileId, name, ivr, footer, language, iso, timestamp);
		if(authListener != null)
			authListener.ReRegister();
	}

	@Override
	public void ReAuthenticate() 
	{
		if(authListener != null)
			authListener.reAuthenticate();
		else
			CksLogger.printError(oldState, "CksNativeLibrary:ReAuthenticate", "Failed");
	}

	@Override
	public void UpdateDialerState(int state, String accountInfo) 
	{
		DialerState newState = DialerState.fromCode(state);
		
		// For example, EConnecting followed by EConnecting returns early on the second call,
		// whereas repeated EAuthTrying updates are each forwarded. oldState is updated even when
		// no listener is attached.
		if(newState == oldState && newState != DialerState.EAuthTrying)	//on authtrying, we want all messages
			return;
		else
			oldState = newState;
		
		if(statusListener != null)
		{		
			// A null or empty accountInfo is passed on as "".
			if(accountInfo != null && !accountInfo.equals(""))
				statusListener.onState(oldState, accountInfo);
			else
				statusListener.onState(oldState, "");	
		}		
	}	
	
	@Override
	public void usingNewAuthSettings(int vpnCount, byte[] vpnIps, int udpCount, byte[] udpPorts, 
			int tcpCount, byte[] tcpPorts, int tlsCount, byte[] tlsPorts,
			boolean httpdSupported, int httpdCount, byte[] httpdPorts, String frontDomain,
			String subDomain, String appDomain, String profileId, String name, String ivr, long timestamp, int dnsCount, byte[] dnsIps,
			int authCount, byte[] authIps, String footer, String language, String iso) 
	{
		// The full configuration, including the DNS and auth lists, is saved first. The listener
		// then receives only the auth count and the auth addresses.
		DialerPreferences.saveFullServerConfig(
				CksTabService.getAppContext(),
				vpnCount,	vpnIps, udpCount, udpPorts,
				tcpCount, tcpPorts, tlsCount, tlsPorts,
				httpdSupported, frontDomain, subDomain, appDomain,
				httpdCount, httpdPorts,	
				profileId, name, ivr, timestamp,
				dnsCount, dnsIps,
				authCount, authIps,
				footer, language, iso
				);
		
		if(authListener != null)
			authListener.usingNewAuthSettings(authCount, authIps);
	}
	
	@Override
	public void IncommingCallFrom(String phoneInfo) {}

	@Override
	public void balanceURLRequestTimeout() 
	{
		if(balanceListener != null)
			balanceListener.onBalanceURLRequestTimeout();
	}
	
	@Override
	public void receivedBalanceURL(String url) 
	{
		if(balanceListener != null)
			balanceListener.onBalanceUrlResponse(url);
	}

	@Override
	public void BufferAndSerializeRtp(boolean channel2live) {
		// Static flag that switches receivedRtp between direct queueing and the reorder buffer.
		DialerController.bufferRtp = channel2live;
	}
	
	@Override
	public void receivedRtp(byte [] rtpBytes, int readcnt, int packetId) {
		try {
			RtpPacket rtpPacket = new RtpPacket(rtpBytes);
			List<RtpPacket> pList;
			
			if(!DialerController.bufferRtp)
			{
				// The direct path bypasses the buffer and leaves mLastQueuedIndex unchanged.
				rtpQueue.put(rtpPacket);
				return;
			}
			
			// Returns zero or more packets, already in release order.
			pList = orderedPacket(rtpPacket, packetId);
			
			Iterator<RtpPacket> itr = pList.iterator();
			
			while(itr.hasNext())
			{
				rtpQueue.put(itr.next());
			}
	
		} catch (Exception e) {
			Log.e("receivedRtp exception", Log.getStackTraceString(e));
			// Any failure, including an interrupted put, clears the queue and the buffer, dropping
			// every pending packet.
			initRtpQueue();
		}
	}
	
	public void initRtpQueue()
	{
		rtpQueue.clear();
		indexList.clear();
		packetList.clear();
		mLastQueuedIndex = -1;
		// Mirrored to DialerPreferences, which orderedPacket updates again on each release.
		DialerPreferences.lastQueuedIndex = mLastQueuedIndex;
	}
	
	/**
	 * Examples: last 10, new 11 gives true. Last 65400, new 5 gives true, because it wraps. Last
	 * 100, new 65400 gives false: neither wraparound applies and the new id exceeds 65335. Equal
	 * ids always give false.
	 */
	private static boolean isSequential(int last, int new_value)
	{
		if(last > MAX_RTP_PACKET_ID && new_value < RTP_THRESHOLD ||
				last < new_value && 
				(last == -1 || (last >= RTP_THRESHOLD) || (new_value <= MAX_RTP_PACKET_ID))
		)
		
			return true;
		else
			return false;		
	}
	
	
	private List<RtpPacket> orderedPacket(RtpPacket rtpPacket, int packetId) {
			
		int added_index, last_queued;
		
		List<RtpPacket> tmpList = new ArrayList<RtpPacket>();	
		
		last_queued = mLastQueuedIndex;
						
		// A packet that does not follow the last released id is not buffered. For example, with
		// last 50 a packet with id 40 is dropped, though the release loop below still runs.
		if(isSequential(last_queued, packetId))
		{							

			// Scans from the tail for the last buffered id that the new packet follows.
			added_index = indexList.size() - 1;
			
			// find the last buffered packet that the new one follows
			for(; added_index >= 0; added_index--)
			{
				if(isSequential(indexList.get(added_index), packetId))
				{					
					break;
				}
			}

			
			// Example: buffer [12, 14] with new 13. The scan stops at 12 (index 0), so the packet
			// is inserted at 1, giving [12, 13, 14]. If no buffered id precedes it, the scan ends
			// at -1 and the packet becomes the head. A duplicate id lands ahead of its twin, and
			// both are released.
			added_index++;
			indexList.add(added_index, packetId);
			packetList.add(added_index, rtpPacket);	
		}

		// Releases the head while it is exactly the next id (65535 is followed by 0), for example
		// last 10 and head 11, or while the buffer is full. With last_queued -1, the head is
		// released unconditionally once.
		while((last_queued == -1) || 
			(indexList.size() > 0 &&  
				(((last_queued + 1) % 65536) == indexList.get(0)))
							
			//if buffer is full, flush out the first packet to accommodate new ones
			|| (packetList.size() == BUFFER_SIZE)) 
		{
			// Example: last 10 and buffer [11, 12, 14] release 11 and then 12, then stop at 14
			// because 13 is missing. With five buffered packets, 14 would be released anyway.
			int rPacketId = indexList.remove(0);
			Log.d("rtp-order", "POPED: " + rPacketId);			
			tmpList.add(packetList.remove(0));	
			
			last_queued = rPacketId;
			DialerPreferences.lastQueuedIndex = last_queued;	
			mLastQueuedIndex = last_queued;
		}		
				
		return tmpList;
	}
	
}
