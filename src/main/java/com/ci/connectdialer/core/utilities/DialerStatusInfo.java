/*
 * Value holder for eight dialer status fields that round-trip through a pipe-delimited string.
 * toString writes enabled, code, username, password, phoneNumber, customAuthIp, customDnsIp and
 * accountName in that order, and parse reads them back in the same order. Fields default to false,
 * 0 and empty strings, which is also what the parsers return for input with fewer than eight
 * parts.
 */
package com.ci.connectdialer.core.utilities;

public class DialerStatusInfo 
{
	
	private boolean enabled = false;
	private int code = 0;
	private String username = "";
	private String password = "";
	private String phoneNumber = "";
	private String customAuthIp = "";
	private String customDnsIp = "";
	private String accountName = "";
	
	public static DialerStatusInfo parse(String info)
	{
		// "[|]" matches a literal pipe, because a bare | is regex alternation. Split drops
		// trailing empty strings, so "true|1|u|p|n|a|d|" yields seven parts and all defaults.
		// Parts past the eighth are ignored, a pipe inside a field shifts the later fields, and a
		// null info throws NullPointerException.
		String [] data = info.split("[|]");
		
		DialerStatusInfo dInfo = new DialerStatusInfo();
		
		if(data.length < 8)
			return dInfo;
		
		// parseBoolean gives true only for "true" in any case; anything else gives false.
		dInfo.setEnabled(Boolean.parseBoolean(data[0]));
		// A non-numeric code throws NumberFormatException, and no partly filled object is
		// returned.
		dInfo.setCode(Integer.parseInt(data[1]));
		dInfo.setUsername(data[2]);
		dInfo.setPassword(data[3]);
		dInfo.setPhoneNumber(data[4]);
		dInfo.setCustomAuthIp(data[5]);
		dInfo.setCustomDnsIp(data[6]);
		dInfo.setAccountName(data[7]);
		
		return dInfo;
	}
	
	/**
	 * Same format as parse, but customAuthIp and customDnsIp are always left empty.
	 */
	public static DialerStatusInfo parseBasic(String info)
	{
		String [] data = info.split("[|]");
		
		DialerStatusInfo dInfo = new DialerStatusInfo();
		
		if(data.length < 8)
			return dInfo;
		
		dInfo.setEnabled(Boolean.parseBoolean(data[0]));
		dInfo.setCode(Integer.parseInt(data[1]));
		dInfo.setUsername(data[2]);
		dInfo.setPassword(data[3]);
		dInfo.setPhoneNumber(data[4]);
		// Parts 5 and 6 must still be present for the length check to pass, even though their
		// values are discarded.
		dInfo.setCustomAuthIp("");
		dInfo.setCustomDnsIp("");
		dInfo.setAccountName(data[7]);
		
		return dInfo;
	}
	
	public String getUsername() {
		return username;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public String getAccountName() {
		return accountName;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public int getCode() {
		return code;
	}
	
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getCustomAuthIp() {
		return customAuthIp;
	}

	public void setCustomAuthIp(String customAuthIp) {
		this.customAuthIp = customAuthIp;
	}

	public String getCustomDnsIp() {
		return customDnsIp;
	}

	public void setCustomDnsIp(String customDnsIp) {
		this.customDnsIp = customDnsIp;
	}

	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		sb.append(enabled);
		sb.append("|");
		sb.append(code);
		sb.append("|");
		sb.append(username);
		sb.append("|");
		sb.append(password);
		sb.append("|");
		sb.append(phoneNumber);
		sb.append("|");
		sb.append(customAuthIp);
		sb.append("|");
		sb.append(customDnsIp);
		sb.append("|");
		sb.append(accountName);
		
		return sb.toString();
	}	
}
