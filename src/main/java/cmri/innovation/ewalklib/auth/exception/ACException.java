/*
 * Checked exception type that only passes an error message to Exception.
 */
package cmri.innovation.ewalklib.auth.exception;

public class ACException extends Exception {

	private static final long serialVersionUID = -1L;

	public ACException(String error) {
		super(error);
	}

}
