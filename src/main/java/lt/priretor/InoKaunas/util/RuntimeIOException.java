/*
 * Unchecked exception whose four constructors forward message and cause straight to
 * RuntimeException, so callers need no throws clause.
 */
package lt.priretor.InoKaunas.util;

public class RuntimeIOException extends RuntimeException {

	public RuntimeIOException() {
		super();
	}

	public RuntimeIOException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RuntimeIOException(String detailMessage) {
		super(detailMessage);
	}

	public RuntimeIOException(Throwable throwable) {
		super(throwable);
	}

}
