// Stand-in for the platform's com.matrixone.plmql.DataMigrationWriter: the migration log over a Writer.
package com.matrixone.plmql;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

public class DataMigrationWriter extends FilterWriter {
	public DataMigrationWriter(Writer out) {
		super(out);
	}

	public void writeln(String line) throws IOException {
		write(line + System.lineSeparator());
	}

	/** The exception's toString and a line break. */
	public void write(Exception e) throws IOException {
		writeln(e.toString());
	}
}
