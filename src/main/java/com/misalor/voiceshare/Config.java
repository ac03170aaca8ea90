package com.misalor.voiceshare;

/**
 * Application wide configurations. Change the RELEASE value when the target is modified.
 *  
 */
public class Config {
	
	/**
	 * The current target release
	 */
	public final static Release RELEASE = Release.GOOGLE_MARKET;

	/**
	 * Possible release types
	 */
	public enum Release {
		/**
		 *  For testing and debugging (use paypal sandbox)
		 */
		TEST,
		/**
		 * Final google market release (use paypal production server)
		 */
		GOOGLE_MARKET,
		/**
		 * Amazon Market release
		 */
		AMAZON,
		/**
		 * verizon market
		 */
		VERIZON;
	}

}
