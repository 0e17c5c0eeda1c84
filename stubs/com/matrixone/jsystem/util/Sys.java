// Stand-in for the platform's com.matrixone.jsystem.util.Sys: reads the environment.
package com.matrixone.jsystem.util;

public class Sys {
	/** The environment variable, or null. */
	public static String getEnvEx(String name) {
		return System.getenv(name);
	}
}
