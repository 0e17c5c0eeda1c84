// Stand-in for the platform's matrix.db.BusinessObject: selects values of objects from the Context's database.
package matrix.db;

import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {

	/** A BusinessObjectWithSelect for each id, in order; an id not in the database throws. */
	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids, StringList selects) throws MatrixException {
		BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
		for (String id : ids) {
			Map<String, StringList> object = context.getObject(id);
			if (object == null)
				throw new MatrixException("Business object '" + id + "' does not exist");
			list.add(new BusinessObjectWithSelect(object, selects));
		}
		return list;
	}
}
