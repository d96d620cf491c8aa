package coldfusion.runtime;

/** The unchecked base of the errors that the runtime's functions report. */
public class ExpressionException extends RuntimeException {
	public ExpressionException() {
	}

	public ExpressionException(String message) {
		super(message);
	}
}
