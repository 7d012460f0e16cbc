/*
 * Keeps one process-wide, thread-safe table from uri strings to runnable targets; a second put for
 * a uri replaces the first, and get gives null for unknown uris.
 */
package tech.ixnolio.ist;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The uri to IceInst table.
 */
public class IceParse {

	private static final Map<String, IceInst> INSTS = new ConcurrentHashMap<>();

	public static void put(String uri, IceInst inst) {
		INSTS.put(uri, inst);
	}

	public static IceInst get(String uri) {
		return INSTS.get(uri);
	}

}
