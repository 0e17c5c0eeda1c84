// Stand-in for the platform's "execute program NAME -method mxMain ARGS":
// java ExecuteProgram DATABASE NAME [ARGS...] opens a Context on DATABASE, creates NAME_mxJPO with (context, ARGS),
// calls mxMain(context, ARGS) and exits with what it returns.
import java.util.Arrays;

import matrix.db.Context;

public class ExecuteProgram {
	public static void main(String[] args) throws Exception {
		Context context = new Context(args[0]);
		String[] programArgs = Arrays.copyOfRange(args, 2, args.length);
		Class<?> program = Class.forName(args[1] + "_mxJPO");
		Object jpo = program.getConstructor(Context.class, String[].class).newInstance(context, programArgs);
		Object result = program.getMethod("mxMain", Context.class, String[].class).invoke(jpo, context, programArgs);
		System.exit((Integer) result);
	}
}
