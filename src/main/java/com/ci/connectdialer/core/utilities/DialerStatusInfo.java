package com.ci.connectdialer.core.utilities;

public class DialerStatusInfo 
{
	
	private boolean enabled = false;
	private int code = 0;
	private String host = "";
	private String port = "";
	private String protocol = "";
	private String user = "";
	private String token = "";
	private String reason = "";
	
	/**
	 * Parses the eight pipe-separated fields written by toString. Fewer than eight fields give the
	 * defaults. A non-numeric code throws NumberFormatException. Empty trailing fields are dropped
	 * by split, so they also count as too few.
	 */
	public static DialerStatusInfo parse(String info)
	{
		String [] data = info.split("[|]");
		
		DialerStatusInfo dInfo = new DialerStatusInfo();
		
		if(data.length < 8)
			return dInfo;
		
		dInfo.setEnabled(Boolean.parseBoolean(data[0]));
		dInfo.setCode(Integer.parseInt(data[1]));
		dInfo.setHost(data[2]);
		dInfo.setPort(data[3]);
		dInfo.setProtocol(data[4]);
		dInfo.setUser(data[5]);
		dInfo.setToken(data[6]);
		dInfo.setReason(data[7]);
		
		return dInfo;
	}
	
	/**
	 * Same format as parse, but user and token are always left empty.
	 */
	public static DialerStatusInfo parseBasic(String info)
	{
		String [] data = info.split("[|]");
		
		DialerStatusInfo dInfo = new DialerStatusInfo();
		
		if(data.length < 8)
			return dInfo;
		
		dInfo.setEnabled(Boolean.parseBoolean(data[0]));
		dInfo.setCode(Integer.parseInt(data[1]));
		dInfo.setHost(data[2]);
		dInfo.setPort(data[3]);
		dInfo.setProtocol(data[4]);
		dInfo.setUser("");
		dInfo.setToken("");
		dInfo.setReason(data[7]);
		
		return dInfo;
	}
	
	public String getHost() {
		return host;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public String getReason() {
		return reason;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public int getCode() {
		return code;
	}
	
	public void setReason(String reason) {
		this.reason = reason;
	}
	
	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Field order must match parse; a pipe inside any value would shift the fields when read back.
	 */
	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		sb.append(enabled);
		sb.append("|");
		sb.append(code);
		sb.append("|");
		sb.append(host);
		sb.append("|");
		sb.append(port);
		sb.append("|");
		sb.append(protocol);
		sb.append("|");
		sb.append(user);
		sb.append("|");
		sb.append(token);
		sb.append("|");
		sb.append(reason);
		
		return sb.toString();
	}	
}
