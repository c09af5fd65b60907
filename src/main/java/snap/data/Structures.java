/*
 * The root of one definitions XML file: a structures element with a required nameSpace attribute
 * and, inline in document order, structure, structureVolatile and enum children, each mapped to
 * its Data subclass.
 */
package snap.data;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

/**
 * The definitions of one XML file: the structures and enums of a name space.
 */
@Root(name = "structures")
public class Structures {

	/**
	 * Required, so reading a file that lacks it fails.
	 */
	@Attribute
	private String nameSpace;

	@ElementListUnion({
			@ElementList(entry = "structure", type = Structure.class, inline = true),
			@ElementList(entry = "structureVolatile", type = StructureVolatile.class, inline = true),
			@ElementList(entry = "enum", type = Enum.class, inline = true) })
	private List<Data> structures;

	public String getNameSpace() {
		return nameSpace;
	}

	public List<Data> getStructures() {
		return structures;
	}
}
