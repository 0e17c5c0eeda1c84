// Stand-in for the platform's matrix.db.MatrixWriter: writes to the context's console, standard output here.
package matrix.db;

import java.io.IOException;
import java.io.OutputStreamWriter;

public class MatrixWriter extends OutputStreamWriter {
	public MatrixWriter(Context context) {
		super(System.out);
	}

	/** Flushes; standard output stays open. */
	@Override
	public void close() throws IOException {
		flush();
	}
}
