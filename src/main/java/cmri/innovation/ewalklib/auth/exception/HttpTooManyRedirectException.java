/*
 * Checked exception that adds nothing to Exception beyond the message passed to its constructor.
 */
package cmri.innovation.ewalklib.auth.exception;

public class HttpTooManyRedirectException extends Exception {

	private static final long serialVersionUID = -1465493115L;

	public HttpTooManyRedirectException(String error) {
		super(error);
	}

}
