// Stand-in for the platform's ConfigTrace: prints a trace on standard error when its variable is set.
package com.dassault_systemes.vplm.config.appservices.interfaces;

import com.matrixone.jsystem.util.Sys;

public class ConfigTrace {
	public static void Trace(String traceName, String message) {
		if (Sys.getEnvEx(traceName) != null)
			System.err.println(message);
	}
}
