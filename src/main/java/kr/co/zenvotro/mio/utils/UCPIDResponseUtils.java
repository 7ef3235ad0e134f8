/*
 * Renders every field of a UCPIDResponse as a multi-line text block, one "Name=value" line per
 * field.
 */
package kr.co.zenvotro.mio.utils;

public class UCPIDResponseUtils {
	public static String responseToString(UCPIDResponse response){
		// Arguments fill the placeholders in order; ints print in decimal, null strings as "null",
		// and a null response throws NullPointerException.
		return String.format("UCPIDResponseWrapper [\n"
				+ "Version=%s\n UcpidNonce=%s\n"
				+ "CpRequestNumber=%s\nCertDn=%s\nCpCode=%s\nDi=%s\nRealName=%s\n"
				+ "Gender=%s\nNationalInfo=%s\nBirthDate=%s\nCiUpdate=%s\nCi=%s\nCi2=%s\n]",
				response.getVersion(),
				response.getUcpidNonce(),
				response.getCpRequestNumber(),
				response.getCertDn(),
				response.getCpCode(),
				response.getDi(),
				response.getRealName(),
				response.getGender(),
				response.getNationalInfo(),
				response.getBirthDate(),
				response.getCiUpdate(),
				response.getCi(),
				response.getCi2());
	}
}
