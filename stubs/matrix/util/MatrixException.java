// Stand-in for the platform's matrix.util.MatrixException: the checked error of a database call.
package matrix.util;

public class MatrixException extends Exception {
	public MatrixException(String message) {
		super(message);
	}
}
