package snap.data;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * An enum: defined by its values, or, as a field, a field of the enum named by its type.
 */
public class Enum extends Data {

	@Attribute(required = false)
	private String type;

	@ElementList(entry = "value", inline = true, required = false)
	private List<String> values;

	public String getType() {
		return type;
	}

	public List<String> getValues() {
		return values;
	}
}
