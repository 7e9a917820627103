/*
 * Maps integer dialer state codes to named states and turns a code into a short status label. A
 * code arrives as an int and fromCode finds the matching constant, or EStateInvalid if none
 * matches. describeState then switches on that constant.
 */
package com.telrerix;

public enum DialerState {
    EAccessPoint(0),
    EAuthenticating(1),
    EAuthenticationError(2),
    ERegistering(3),
    ERegistered(4),
    EUnregistered(5),
    ECalling(6),
    ERinging(7),
    ECallReceiving(8),
    ECallEstablished(9),
	EPaused(10),
	EStateInvalid(11),
	EReconnecting(12),
    EConnectionError(13),
	JBalanceReceived(14),
	JContact(15),
	EAuthTrying(16),
	EInvited(17);
  
    private int code;

    private DialerState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans values() one by one. An unmatched code such as 99 yields EStateInvalid rather than
     * null, so describeState always has a constant to switch on.
     */
    public static DialerState fromCode(final int code) {
        for (DialerState state : DialerState.values()) {
            if (state.getCode() == code) {
                return state;
            }
        }
        return EStateInvalid;
    }
	public static String describeState(int state) {
		switch (DialerState.fromCode(state)) {
			case EAuthenticating:
				return "Searching";
			case ERegistering:
				return "Connecting";
			case ERegistered:
				return "Connected";
			case ECalling:
				return "Calling";
			case EAuthenticationError:
			case EUnregistered:
			case EConnectionError:
				return "INVALID";
			case ERinging:
				return "Ringing";
			case ECallReceiving:
				return "Incomming Call";
			case ECallEstablished:
				return "Call Connected";
			// Every state without a label, including EStateInvalid for unknown codes, gets an
			// empty string.
			default:
				return "";
		}
	}
}
