/*
 * Translates status code strings into names and tests whether a name means success. getStatus maps
 * each code to the name of the field that holds it, using exact, case-sensitive equality. isOk
 * checks for such a name rather than a raw code, so a raw code must go through getStatus before
 * isOk can recognise success. The codes sit in private static fields that nothing in this class
 * reassigns.
 */
package kr.co.zenvotro.mio.utils;

import kr.co.zenvotro.mio.exception.ErrorCode;
import kr.co.zenvotro.mio.exception.MydataException;

public class StatusUtils {
	
	// SUCCESS
	private static String OK = "#03020780";
	
	/**
	 * Each code below is matched in getStatus against the whole input string, and the result is
	 * the name of its own field; a code with extra or missing characters matches none of them.
	 */
	private static String badRequest = "#03020640";
	private static String tooBusy = "#03020520";
	private static String undefined = "#03020410";
	private static String badstructure = "#030403000008";
	private static String unspportedVersion = "#030402000004";
	private static String unableToDecode = "#030401000002";

	private static String badSignature = "#03050100000002";
	private static String notAuthorized = "#03050000000001";
	
	private static String unspportedSignature = "#0306070000000080";
	private static String invalidSignature = "#0306060000000040";
	private static String systemFailure = "#030707000000000080";
	private static String invalidCertificate = "#030706000000000040";

	private static String suspendedUCPIDService = "#030705000000000020";
	private static String suspendedByIpINAuthority = "#030704000000000010";
	private static String notAllowedModule = "#03080500000000000020";
	
	/**
	 * Compares with the literal name "OK", so passing the raw success code held in the OK field
	 * returns false. Null or empty input throws MydataException instead of returning false.
	 */
	public static boolean isOk(String status){
		boolean result = false;
		
		if(VarUtils.isEmpty(status)){
			throw new MydataException("status is empty in getting data from UCPIDResponse.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		}
		
		if("OK".equals(status)){
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Null or empty input returns null, and so does any code that matches no field. Otherwise the
	 * first equal branch decides, e.g. the OK field's value yields "OK".
	 */
	protected static String getStatus(String statusCode){
		String result = null; 
		if(VarUtils.isEmpty(statusCode)){
			return null;
		}
		
		if(OK.equals(statusCode)){
			result = "OK";
		} else if(badRequest.equals(statusCode)){
			result = "badRequest";
		} else if(tooBusy.equals(statusCode)){
			result = "tooBusy";
		} else if(undefined.equals(statusCode)){
			result = "undefined";
		} else if(badstructure.equals(statusCode)){
			result = "badstructure";
		} else if(unspportedVersion.equals(statusCode)){
			result = "unspportedVersion";
		} else if(unableToDecode.equals(statusCode)){
			result = "unableToDecode";
		} else if(badSignature.equals(statusCode)){
			result = "badSignature";
		} else if(notAuthorized.equals(statusCode)){
			result = "notAuthorized";
		} else if(unspportedSignature.equals(statusCode)){
			result = "unspportedSignature";
		} else if(invalidSignature.equals(statusCode)){
			result = "invalidSignature";
		} else if(systemFailure.equals(statusCode)){
			result = "systemFailure";
		} else if(invalidCertificate.equals(statusCode)){
			result = "invalidCertificate";
		} else if(suspendedUCPIDService.equals(statusCode)){
			result = "suspendedUCPIDService";
		} else if(suspendedByIpINAuthority.equals(statusCode)){
			result = "suspendedByIpINAuthority";
		} else if(notAllowedModule.equals(statusCode)){
			result = "notAllowedModule";
		}
		
		return result;
	}
}
