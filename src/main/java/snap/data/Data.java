package snap.data;

import org.simpleframework.xml.Attribute;

/**
 * A definition read from the XML files: a field of one of the kinds, or a structure or enum.
 */
public abstract class Data {

	@Attribute(required = false)
	private String name;

	@Attribute(required = false)
	private boolean primitive;

	// array, array2, array3 or list
	@Attribute(required = false)
	private String list;

	@Attribute(name = "default", required = false)
	private String defaultValue;

	@Attribute(name = "static", required = false)
	private boolean staticField;

	public String getName() {
		return name;
	}

	public boolean isPrimitive() {
		return primitive;
	}

	public String getList() {
		return list;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public boolean isStaticField() {
		return staticField;
	}
}
