// Stand-in for the platform's com.matrixone.plmql.SemanticRelationMigration: replaces an object's semantic relations.
// A relation is a String[] of its values for SELECTS, the form MigBranching returns.
package com.matrixone.plmql;

import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

public class SemanticRelationMigration {

	/** The five parallel lists that hold the relations: target physicalid, logicalid, type, role, index. */
	static final String[] SELECTS = {
		"paths[SemanticRelation].path.element.physicalid",
		"paths[SemanticRelation].path.element.logicalid",
		"paths[SemanticRelation].path.element.type",
		"paths[SemanticRelation].path.attribute[RoleSemantics]",
		"paths[SemanticRelation].path.attribute[AppIndex]" };

	public static void DeleteSRs(Context context, BusinessObjectWithSelect bws) {
		Map<String, StringList> object = context.getObject(bws.getSelectData("id"));
		for (String select : SELECTS)
			object.remove(select);
	}

	public static void CreateSRs(Context context, BusinessObjectWithSelect bws, List relations) {
		Map<String, StringList> object = context.getObject(bws.getSelectData("id"));
		for (Object relation : relations)
			for (int i = 0; i < SELECTS.length; i++)
				object.computeIfAbsent(SELECTS[i], select -> new StringList()).add(((String[]) relation)[i]);
	}
}
