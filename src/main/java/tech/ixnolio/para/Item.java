/*
 * Holds one parameter's rule as final fields. The tests show that a null relation or null type
 * skips that check, and that an empty given value still counts as present for the type check.
 */
package tech.ixnolio.para;

import java.util.List;

/**
 * One param to check: tip is a format string that gets the key, relation names the params of which
 * at least one must be given when this one is absent, and type is the rule its value must match.
 */
public class Item {

	public final String key;

	public final String tip;

	public final boolean require;

	public final List<String> relation;

	public final PType type;

	public Item(String key, String tip, boolean require, List<String> relation, PType type) {
		this.key = key;
		this.tip = tip;
		this.require = require;
		this.relation = relation;
		this.type = type;
	}

}
