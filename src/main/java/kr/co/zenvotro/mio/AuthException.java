package kr.co.zenvotro.mio;

/**
 * Unchecked failure of a sign or verify call; the message tells which check failed.
 */
public class AuthException extends RuntimeException {

	/**
	 * Tests compare the message word for word, so rewording a message breaks them.
	 */
	public AuthException(String msg) {
		super(msg);
	}

}
