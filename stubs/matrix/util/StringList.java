// Stand-in for the platform's matrix.util.StringList: a list of String.
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
}
