/*
 * Unchecked exception carrying a numeric code; the tests show a handler answering it with that
 * code and message instead of 500.
 */
package tech.ixnolio.para;

/**
 * A failed request with its own error code, answered as errcode/errinfo.
 */
public class PError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public final int code;

	public final String message;

	public PError(int code, String message) {
		super(message);
		this.code = code;
		this.message = message;
	}

}
