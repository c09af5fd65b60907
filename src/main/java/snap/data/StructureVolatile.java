package snap.data;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * A structure with versions: the class has the last version's fields, its serializer reads every version.
 */
public class StructureVolatile extends Data {

	@Attribute(required = false)
	private String base;

	@ElementList(entry = "version", inline = true)
	private List<Structure> structures;

	public String getBase() {
		return base;
	}

	public List<Structure> getStructures() {
		return structures;
	}
}
