// Stand-in for the platform's matrix.db.Context: a session on a database kept in a text file.
// One business object a block, blank lines between blocks; each line select=value, split at the first '=';
// a select given on several lines is a list. commit() writes every object back, abort() reads the file again.
package matrix.db;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Context {

	private final Path file;
	private List<Map<String, StringList>> objects;
	private boolean transactionActive = false;

	public Context(String databaseFile) throws MatrixException {
		file = Paths.get(databaseFile);
		read();
	}

	public void start(boolean write, boolean wait, boolean history) {
		transactionActive = true;
	}

	public boolean isTransactionActive() {
		return transactionActive;
	}

	public void commit() throws MatrixException {
		StringBuilder text = new StringBuilder();
		for (Map<String, StringList> object : objects) {
			if (text.length() != 0)
				text.append('\n');
			for (Map.Entry<String, StringList> select : object.entrySet())
				for (String value : select.getValue())
					text.append(select.getKey()).append('=').append(value).append('\n');
		}
		try {
			Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new MatrixException(e.toString());
		}
		transactionActive = false;
	}

	public void abort() throws MatrixException {
		read();
		transactionActive = false;
	}

	/** The stored values of the object whose id or physicalid is given, or null. */
	public Map<String, StringList> getObject(String id) {
		for (Map<String, StringList> object : objects) {
			if (object.getOrDefault("id", new StringList()).contains(id)
					|| object.getOrDefault("physicalid", new StringList()).contains(id))
				return object;
		}
		return null;
	}

	private void read() throws MatrixException {
		objects = new ArrayList<>();
		Map<String, StringList> object = null;
		try {
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				if (line.trim().isEmpty()) {
					object = null;
					continue;
				}
				if (object == null) {
					object = new LinkedHashMap<>();
					objects.add(object);
				}
				int equals = line.indexOf('=');
				object.computeIfAbsent(line.substring(0, equals), select -> new StringList()).add(line.substring(equals + 1));
			}
		} catch (IOException e) {
			throw new MatrixException(e.toString());
		}
	}
}
