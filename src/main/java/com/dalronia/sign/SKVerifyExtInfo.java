package com.dalronia.sign;

/**
 * Plain holder of the signer certificate's details from a signature verify operation, in string
 * form.
 */
public class SKVerifyExtInfo {

	/**
	 * Every field is text, so a caller parses any number or date out of it itself.
	 */
	public String Version;

	public String Serial;

	public String Issuer;

	public String Subject;

	public String From;

	public String To;

	public String policy;

	public String distributionPoints;

	public String authorityKeyId;

	public String subjectKeyId;

	public String publicKey;
}
