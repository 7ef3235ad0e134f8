package com.dalronia.sign;

/**
 * Plain holder of fields for a signature verify operation: the signed data going in, the signed
 * text, signer and status coming out.
 */
public class SKSignedDataInfo {

	public byte opcode;

	public byte[] signed_data;

	public byte[] berrmsg;

	/**
	 * The tests take the signed content from here as its exact bytes, DER or UTF-8 text.
	 */
	public byte[] bplaintext;

	public byte[] plaintext;

	public byte[] signer_bdn;

	public int status_flag;
}
