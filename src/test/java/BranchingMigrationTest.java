/*
 * These tests run the effectivity, applicability and query branching programs end to end on a
 * private copy of the example database. Each test builds that copy, writes an id file and a log
 * folder, and calls mxMain with them. It then checks the return code, the log text, and the object
 * blocks in the rewritten database file. Because commit rewrites the whole file, comparing a block
 * in the copy with the same id's block in the example shows exactly what a migration changed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import matrix.db.Context;

/** Runs each JPO as the platform does, on a copy of stubs/database.txt, and reads its logs and the database. */
class BranchingMigrationTest {

	private static final Path EXAMPLE = Paths.get("stubs", "database.txt");
	/**
	 * The example's expression after migration: the revision criterion's family id L-PRODUCTS is
	 * replaced by its revision P-PRODUCTS-B.
	 */
	private static final String BRANCHED = "Model(L-MODEL) AND Products(P-PRODUCTS-B) AND Color(L-RED)";

	@TempDir
	Path dir;

	/** A Context on a copy of the example database, with the given objects added. */
	private Context database(String... objects) throws Exception {
		Path copy = dir.resolve("db.txt");
		// Files.copy without REPLACE_EXISTING throws if db.txt exists, so database() can run only
		// once per test; the fresh @TempDir per test keeps that true.
		Files.copy(EXAMPLE, copy);
		for (String object : objects)
			Files.writeString(copy, "\n" + object + "\n", StandardOpenOption.APPEND);
		// The leading blank line ends the previous block, so Context reads each added object as
		// its own block.
		return new Context(copy.toString());
	}

	/** Writes the ids, one a line, to the named file in the temporary folder; returns its path. */
	private String ids(String name, String... ids) throws Exception {
		return Files.write(dir.resolve(name), Arrays.asList(ids)).toString();
	}

	private String logs(String name) throws Exception {
		return Files.createDirectory(dir.resolve(name)).toString();
	}

	private String read(String name) throws Exception {
		return Files.readString(dir.resolve(name));
	}

	/** The block of the object with that id in the database file. */
	private static String object(Path database, String id) throws Exception {
		// The match needs the id line first in its block; commit keeps each object's selects in
		// the order they were read.
		for (String block : Files.readString(database).split("\n\n"))
			if (block.startsWith("id=" + id + "\n"))
				return block.trim();
		// Returning null makes a missing block fail the assertEquals calls rather than throw here.
		return null;
	}

	private String object(String id) throws Exception {
		return object(dir.resolve("db.txt"), id);
	}

	private static int effectivity(Context context, String... args) throws Exception {
		// The program gets the same arguments at construction and in mxMain, as ExecuteProgram
		// passes them.
		return new emxConfigMigration_Effectivity_Branching_mxJPO(context, args).mxMain(context, args);
	}

	@Test
	void effectivityMigratesSkipsOptionsOnlyAndLogsFailures() throws Exception {
		Context context = database();
		assertEquals(0, effectivity(context, ids("EffIdsAt1.txt", "4.1", "4.2", "4.3"), logs("logs")));

		String log = read("logs/EffLog1.log");
		assertTrue(log.contains("No need to migrate Effectivity (configuration options only)"));
		// 4.2 counts as migrated even though nothing in it changes, and 4.3 is the single failure.
		assertTrue(log.contains("Successfully migrated(total): 2    Failed: 1"));
		// Failed objects are logged as id, tab, type, tab, message.
		assertTrue(read("logs/UnMigratedObjects.log").startsWith("4.3\tPLMCfgEffectivity\t"));
		// the expression names revision B, and the relations stay as they were
		assertEquals(object(EXAMPLE, "4.1").replace("Products(L-PRODUCTS)", "Products(P-PRODUCTS-B)"), object("4.1"));
		assertTrue(object("4.1").contains(BRANCHED));
		assertEquals(object(EXAMPLE, "4.2"), object("4.2"));
		assertEquals(object(EXAMPLE, "4.3"), object("4.3"));
	}

	@Test
	void applicabilityMigratesAndLeavesWorkspaceAndBranchedOnes() throws Exception {
		// 5.5's expression already names P-PRODUCTS-B, so no logical id in it is replaced and
		// there is nothing to migrate.
		Context context = database(String.join("\n",
				"id=5.5",
				"type=VPMCfgApplicability",
				"attribute[VPMCfgCoreExpression.V_Expression]=Products(P-PRODUCTS-B)",
				"paths[SemanticRelation].path.element.physicalid=P-PRODUCTS-B",
				"paths[SemanticRelation].path.element.logicalid=L-PRODUCTS",
				"paths[SemanticRelation].path.element.type=Products",
				"paths[SemanticRelation].path.attribute[RoleSemantics]=CFG_ExpressionCriteriaReference",
				"paths[SemanticRelation].path.attribute[AppIndex]=1"));
		String[] args = { ids("app.txt", "5.1", "5.4", "5.5"), logs("logs") };
		assertEquals(0, new emxConfigMigration_Applicability_Branching_mxJPO(context, args).mxMain(context, args));

		String log = read("logs/ApplicabilityMigration.log");
		assertTrue(log.contains("Successfully migrated: 1    Failed: 0 Skipped : 1"));
		assertTrue(log.contains("Number of WSNE : 1"));
		assertTrue(object("5.1").contains("attribute[VPMCfgCoreExpression.V_Expression]=" + BRANCHED));
		// Both attributes hold the same text because MigBranching sets both expressions to the
		// branched expression.
		assertTrue(object("5.1").contains("attribute[VPMCfgApplicability.V_CompiledExpression]=" + BRANCHED));
	}

	@Test
	void queryWithoutLogFolderWritesToConsole() throws Exception {
		Context context = database();
		// With no log folder argument, the program writes its log to the console, which is
		// standard output here.
		String[] args = { ids("query.txt", "6.1", "6.2") };
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Redirected before the program is constructed, since a MatrixWriter binds to System.out
		// when it is created.
		System.setOut(new PrintStream(console, true));
		try {
			assertEquals(0, new emxConfigMigration_Query_Branching_mxJPO(context, args).mxMain(context, args));
		} finally {
			// Restored in finally so a failing call cannot leave standard output captured for
			// later tests.
			System.setOut(out);
		}

		assertTrue(console.toString().contains("No need to migrate Predefined Configuration (configuration options only)"));
		assertTrue(console.toString().contains("Successfully migrated fot this batch: 1 Failed: 0 Skipped : 1"));
		assertTrue(object("6.1").contains("attribute[VPMCfgConfiguration.V_CompiledExpression]=" + BRANCHED));
	}

	@Test
	void errorPathsAndBatches() throws Exception {
		Context context = database();
		// With no arguments the program returns 1 instead of throwing.
		assertEquals(1, effectivity(context));
		// logs("none") runs while the lambda's arguments are built, before the program sees the
		// absent id file.
		assertThrows(FileNotFoundException.class, () -> effectivity(context, dir.resolve("none.txt").toString(), logs("none")));

		// an id not in the database fails its whole batch, and each log says why
		String missing = logs("missing");
		// Selecting 9.9 throws for the whole batch, so 4.1 counts as failed too and stays
		// unchanged.
		effectivity(context, ids("EffIdsAt2.txt", "4.1", "9.9"), missing);
		String log = read("missing/EffLog2.log");
		assertTrue(log.contains("MatrixException found"));
		assertTrue(log.contains("Successfully migrated(total): 0    Failed: 2"));
		assertEquals(object(EXAMPLE, "4.1"), object("4.1"));
		// The same log folder is reused; each program names its own log file.
		String[] args = { ids("missing.txt", "9.9"), missing };
		new emxConfigMigration_Applicability_Branching_mxJPO(context, args).mxMain(context, args);
		new emxConfigMigration_Query_Branching_mxJPO(context, args).mxMain(context, args);
		assertTrue(read("missing/ApplicabilityMigration.log").contains("Business object '9.9' does not exist"));
		assertTrue(read("missing/QueryMigration.log").contains("Business object '9.9' does not exist"));

		// 101 ids: a batch of 100, then the last one
		effectivity(context, ids("EffIdsAt3.txt", Collections.nCopies(101, "4.2").toArray(new String[0])), logs("batches"));
		// 101 ids make one full batch of 100 and a last batch of 1, and 4.2 succeeds every time,
		// giving 101.
		log = read("batches/EffLog3.log");
		assertTrue(log.contains("migration of n = 1th batch starting"));
		assertTrue(log.contains("migration of last 1 object completed"));
		assertTrue(log.contains("Successfully migrated(total): 101    Failed: 0"));
	}
}
