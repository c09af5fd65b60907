/*
 * A map field read from XML: its child elements, kept in document order, give the key kind first
 * and the value kind second. Each child may be any of fourteen kinds, including a nested map or
 * structure, so maps can nest.
 */
package snap.data;

import java.util.List;

import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.ElementList;

/**
 * A map field: its two child elements are the kinds of its keys and of its values.
 */
public class Map extends Data {

	/**
	 * These entries leave required at Simple's default of true, unlike Constructor's inputs.
	 */
	@ElementListUnion({
			@ElementList(entry = "int8", type = DataInt8.class, inline = true),
			@ElementList(entry = "int16", type = DataInt16.class, inline = true),
			@ElementList(entry = "int32", type = DataInt32.class, inline = true),
			@ElementList(entry = "int64", type = DataInt64.class, inline = true),
			@ElementList(entry = "float32", type = DataFloat32.class, inline = true),
			@ElementList(entry = "float64", type = DataFloat64.class, inline = true),
			@ElementList(entry = "boolean", type = DataBoolean.class, inline = true),
			@ElementList(entry = "string", type = DataString.class, inline = true),
			@ElementList(entry = "date", type = DataDate.class, inline = true),
			@ElementList(entry = "dateTime", type = DataDateTime.class, inline = true),
			@ElementList(entry = "time", type = DataTime.class, inline = true),
			@ElementList(entry = "enum", type = Enum.class, inline = true),
			@ElementList(entry = "map", type = Map.class, inline = true),
			@ElementList(entry = "structure", type = Structure.class, inline = true) })
	private List<Data> kinds;

	public Data getKey() {
		// For <map><string/><int32/></map>, getKey gives the DataString and getType the DataInt32;
		// with fewer than two children, get throws IndexOutOfBoundsException.
		return kinds.get(0);
	}

	public Data getType() {
		return kinds.get(1);
	}
}
