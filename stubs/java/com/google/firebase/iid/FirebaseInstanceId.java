package com.google.firebase.iid;

/**
 * Stand-in for Firebase's FirebaseInstanceId: the served Firebase needs the maker's project keys
 * and Google services, so no token is issued.
 */
public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	/** @return null: no token issued */
	public String getToken() {
		return null;
	}
}
