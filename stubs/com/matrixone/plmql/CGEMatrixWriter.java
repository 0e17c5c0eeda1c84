// Stand-in for the platform's com.matrixone.plmql.CGEMatrixWriter: writes to a file.
package com.matrixone.plmql;

import java.io.FileWriter;
import java.io.IOException;

import matrix.db.Context;

public class CGEMatrixWriter extends FileWriter {
	public CGEMatrixWriter(Context context, String path) throws IOException {
		super(path);
	}
}
