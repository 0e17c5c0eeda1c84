// Stand-in for the platform's matrix.db.BusinessObjectWithSelectItr: walks a BusinessObjectWithSelectList.
package matrix.db;

public class BusinessObjectWithSelectItr {

	private final BusinessObjectWithSelectList list;
	private int index = -1;

	public BusinessObjectWithSelectItr(BusinessObjectWithSelectList list) {
		this.list = list;
	}

	/** Moves to the next object; says whether there is one. */
	public boolean next() {
		return ++index < list.size();
	}

	public BusinessObjectWithSelect obj() {
		return list.get(index);
	}
}
