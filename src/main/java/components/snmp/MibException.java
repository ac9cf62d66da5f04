/*
 * A checked exception for MIB loading and translator creation failures, whose constructors pass
 * their arguments straight to Exception.
 */
package components.snmp;

public class MibException extends Exception {

	public MibException() {
		super();
	}

	public MibException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public MibException(String message, Throwable cause) {
		super(message, cause);
	}

	public MibException(String message) {
		super(message);
	}

	public MibException(Throwable cause) {
		super(cause);
	}
}
