// Stand-in for the platform's matrix.db.BusinessObjectWithSelect: an object's selected values as they were when selected.
package matrix.db;

import java.util.HashMap;
import java.util.Map;

import matrix.util.StringList;

public class BusinessObjectWithSelect {

	private final Map<String, StringList> values = new HashMap<>();

	BusinessObjectWithSelect(Map<String, StringList> object, StringList selects) {
		for (String select : selects) {
			StringList selected = new StringList();
			selected.addAll(object.getOrDefault(select, new StringList()));
			values.put(select, selected);
		}
	}

	/** All values of the select, empty when none or not selected. */
	public StringList getSelectDataList(String select) {
		return values.getOrDefault(select, new StringList());
	}

	/** The select's first value, or "" when none. */
	public String getSelectData(String select) {
		StringList list = getSelectDataList(select);
		return list.isEmpty() ? "" : list.get(0);
	}

	/** Stores each value as attribute[NAME] on the object in the database. */
	public void setAttributes(Context context, AttributeList attributes) {
		Map<String, StringList> object = context.getObject(getSelectData("id"));
		for (Attribute attribute : attributes) {
			StringList value = new StringList();
			value.add(attribute.value);
			object.put("attribute[" + attribute.type.name + "]", value);
		}
	}
}
