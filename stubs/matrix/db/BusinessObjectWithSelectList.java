// Stand-in for the platform's matrix.db.BusinessObjectWithSelectList: a list of BusinessObjectWithSelect.
package matrix.db;

import java.util.ArrayList;

public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {
}
