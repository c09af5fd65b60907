package snap.data;

import org.simpleframework.xml.Attribute;

/**
 * A member set by a constructor, from the input of the same name or from a given value.
 */
public class SetMember {

	@Attribute
	private String name;

	@Attribute(required = false)
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
