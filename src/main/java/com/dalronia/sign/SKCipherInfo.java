/*
 * Holds an opcode plus the byte-array and string fields of one cipher call, all public and unset
 * until assigned.
 */
package com.dalronia.sign;

public class SKCipherInfo {

	public byte opcode;

	public byte[] envelopedData;

	public byte[] berrmsg;

	public byte[] bplaintext;

	public byte[] bdecryptedData;

	public String errmsg;

	public String plaintext;

	public String decryptedData;

	public String encryptedData;

	public String cert;

	public String sid;

	public String envelopdata;
}
