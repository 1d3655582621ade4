/*
 * Stand-in for the ad SDK's constants (the ad service is not rebuilt here): the failures that an ad
 * request can report.
 */
package com.socdm.d.adgeneration;

public class ADGConsts {
	public enum ADGErrorCode {
		EXCEED_LIMIT, NEED_CONNECTION, RECEIVED_FILLER
	}
}
