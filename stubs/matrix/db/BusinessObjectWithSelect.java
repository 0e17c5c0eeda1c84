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

	/** All values of the select, empty when none; each path holds one element, so element[0] is the element. */
	public StringList getSelectDataList(String select) {
		return values.getOrDefault(select.replace(".element[0].", ".element."), new StringList());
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
