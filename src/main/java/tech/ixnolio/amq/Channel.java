/*
 * Identifies a service queue by its name alone, so two channels built separately from the same
 * string count as one key in maps and sets.
 */
package tech.ixnolio.amq;

/**
 * A named service queue. Two channels of one name are equal.
 */
public class Channel {

	public final String name;

	public Channel(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Channel && name.equals(((Channel) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

}
