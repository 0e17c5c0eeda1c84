// Stand-in for the platform's com.matrixone.plmql.MigBranching, its branching converter, with a plain rule:
// 1. BinaryExpression and CompiledBinaryExpression are set to null; the object's V_Expression and relations are read.
// 2. For each relation: a target whose physicalid is not in the database throws "Missing revision <physicalid>",
//    also left in ErrorMessage.
//    A revision criterion (role CFG_ExpressionCriteriaReference, target neither "Configuration Feature" nor
//    "Configuration Options") has its target's logicalid (the revision family) replaced in the expression
//    by its physicalid (the revision itself).
// 3. Expression unchanged: null, nothing to migrate. Else, with TraceOn, "CGE: <old> -> <new>" is written;
//    both expressions are set to the new one (there is no compiler here) and the object's relations are returned.
package com.matrixone.plmql;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class MigBranching {

	public static boolean TraceOn = false;
	public static String ErrorMessage = null;
	public static String WarningMessage = null;
	public static String BinaryExpression = null;
	public static String CompiledBinaryExpression = null;

	/** Appends "id TAB type TAB message" to the log, when there is one; returns the log. */
	public static FileWriter logErrorObjects(FileWriter log, String id, String type, String message) throws IOException {
		if (log != null)
			log.write(id + "\t" + type + "\t" + message + System.lineSeparator());
		return log;
	}

	public static List getNewSRObjectListAfterBranching(Context context, BusinessObjectWithSelect bws, DataMigrationWriter writer) throws MatrixException, IOException {
		BinaryExpression = null;
		CompiledBinaryExpression = null;
		String expression = bws.getSelectData("attribute[VPMCfgCoreExpression.V_Expression]");
		String branched = expression;
		List<StringList> lists = new ArrayList<>();
		for (String select : SemanticRelationMigration.SELECTS)
			lists.add(bws.getSelectDataList(select));
		List<String[]> relations = new ArrayList<>();
		for (int i = 0; i < lists.get(0).size(); i++) {
			String[] relation = new String[lists.size()];
			for (int select = 0; select < relation.length; select++)
				relation[select] = lists.get(select).get(i);
			String physicalid = relation[0], logicalid = relation[1], type = relation[2], role = relation[3];
			if (context.getObject(physicalid) == null) {
				ErrorMessage = "Missing revision " + physicalid;
				throw new MatrixException(ErrorMessage);
			}
			if (role.equals("CFG_ExpressionCriteriaReference") && !type.equals("Configuration Feature") && !type.equals("Configuration Options"))
				branched = branched.replace(logicalid, physicalid);
			relations.add(relation);
		}
		if (branched.equals(expression))
			return null;
		if (TraceOn)
			writer.writeln("CGE: " + expression + " -> " + branched);
		BinaryExpression = branched;
		CompiledBinaryExpression = branched;
		return relations;
	}
}
