/*
 * Checked exception that adds nothing to Exception beyond the message passed to its constructor.
 */
package cmri.innovation.ewalklib.auth.exception;

public class PortalException extends Exception {

    private static final long serialVersionUID = -3924286192282633412L;

    public PortalException(String error) {
        super(error);
    }

}
