/*
 * Holds the fields that Gson fills from the JSON replies to registration, login and file push; any
 * field missing from a reply stays null. B2SClient reads only userid, token, deviceid and
 * publicurl, and checks each for null or empty before use.
 */
package com.misalor.voiceshare.b2s;

public class B2SResponse {
	public class Register {
	public String message ;
	public String status ;
	public String userid ;
	public String currentProtocol ;
	public String currentVersion ;
	public String protocolValidity ;
	public String versionValidity ;
	}
	
	public class Login {
	public String userid ;
	public String token ;
	public String deviceid ;
	public String currentProtocol ;
	public String currentVersion ;
	public String protocolValidity ;
	public String versionValidity ;
	public String responseType ;
	
	// ignore
	public String test ;
	public String funny ;
	}
	
	public class PushFile {
	public String status ;
	public String filelocation ;
	public String publicurl ;
	public String pushid ;
	public String currentProtocol ;
	public String currentVersion ;
	public String protocolValidity ;
	public String versionValidity ;
	public String responseType ;
	}
}
