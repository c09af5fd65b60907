/*
 * An XML-mapped constructor description, read through the Simple XML framework: an optional base
 * attribute, a list of typed inputs and a list of set elements. Each input element may be any of
 * fourteen kinds, each mapped by its tag to a Data subclass, and inputs keep their document order.
 * The getters return the fields exactly as they were read.
 */
package snap.data;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;

/**
 * A constructor of a structure: its inputs, the arguments of its base call and the members it sets.
 */
public class Constructor {

	/**
	 * Optional, so it stays null when the element has no base attribute.
	 */
	@Attribute(required = false)
	private String base;

	/**
	 * Inline entries sit directly under the constructor element with no wrapper. Because every
	 * entry has required=false, a constructor with no inputs reads without error, leaving the list
	 * null rather than empty.
	 */
	@ElementListUnion({
			@ElementList(entry = "int8", type = DataInt8.class, inline = true, required = false),
			@ElementList(entry = "int16", type = DataInt16.class, inline = true, required = false),
			@ElementList(entry = "int32", type = DataInt32.class, inline = true, required = false),
			@ElementList(entry = "int64", type = DataInt64.class, inline = true, required = false),
			@ElementList(entry = "float32", type = DataFloat32.class, inline = true, required = false),
			@ElementList(entry = "float64", type = DataFloat64.class, inline = true, required = false),
			@ElementList(entry = "boolean", type = DataBoolean.class, inline = true, required = false),
			@ElementList(entry = "string", type = DataString.class, inline = true, required = false),
			@ElementList(entry = "date", type = DataDate.class, inline = true, required = false),
			@ElementList(entry = "dateTime", type = DataDateTime.class, inline = true, required = false),
			@ElementList(entry = "time", type = DataTime.class, inline = true, required = false),
			@ElementList(entry = "enum", type = Enum.class, inline = true, required = false),
			@ElementList(entry = "map", type = Map.class, inline = true, required = false),
			@ElementList(entry = "structure", type = Structure.class, inline = true, required = false) })
	private List<Data> inputs;

	/**
	 * Each inline set child becomes a SetMember; with none present the field stays null.
	 */
	@ElementList(entry = "set", inline = true, required = false)
	private List<SetMember> sets;

	public String getBase() {
		return base;
	}

	public List<Data> getInputs() {
		return inputs;
	}

	public List<SetMember> getSets() {
		return sets;
	}
}
