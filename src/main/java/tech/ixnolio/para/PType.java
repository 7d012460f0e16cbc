/*
 * Compiles the regex once, when the type is built, so a malformed pattern fails there and not on
 * first use.
 */
package tech.ixnolio.para;

import java.util.regex.Pattern;

/**
 * A named rule that a param's whole value must match.
 */
public class PType {

	public final String name;

	public final Pattern pattern;

	public PType(String name, String regex) {
		this.name = name;
		this.pattern = Pattern.compile(regex);
	}

}
