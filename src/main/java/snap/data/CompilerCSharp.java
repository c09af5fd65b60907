/*
 * Generates C# source files from object definitions read from XML. Each call to addStructures
 * keeps its input and registers every definition under its lowercased namespace plus name,
 * throwing on a repeated full name, and also records the namespace of each simple name. compile
 * then walks the kept inputs in the order they were added and writes one .cs file per enum,
 * structure or volatile structure by filling the templates loaded in the constructor. getType maps
 * each definition kind to a C# type and gathers the using lines it needs, and getDefault builds
 * field initializers. buildSerializers writes nothing.
 */
package snap.data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

/**
 * Compiles XML object definitions into C# plain old objects.
 */
public class CompilerCSharp extends Compiler {
	/**
	 * Enum template text with the ${name}, ${package} and ${list} placeholders, read whole in the
	 * constructor.
	 */
	private String enumTemplate;
	/**
	 * Class template text with the ${package}, ${name}, ${base}, ${imports}, ${members},
	 * ${constructors} and ${methods} placeholders.
	 */
	private String classTemplate;
	/**
	 * Maps a simple class name to its lowercased namespace so base types and structure fields can
	 * get a using line; a later namespace with the same simple name overwrites the earlier entry.
	 */
	private java.util.Map<String, String> structureImports = new HashMap<String, String>();
	/**
	 * Keyed by full name and read only to detect a class defined twice.
	 */
	private java.util.Map<String, Data> structures = new HashMap<String, Data>();
	/**
	 * The inputs in the order they were added; compile generates classes from this list.
	 */
	private List<Structures> inputs = new ArrayList<Structures>();
	/**
	 * Chooses protected or public for generated instance fields; static fields are always public.
	 */
	private boolean useProtected = true;
	
	public CompilerCSharp(boolean useProtected) throws IOException {
		super();
		
		this.useProtected = useProtected;
		// The "\\A" delimiter makes next() return the whole stream as one token.
		InputStream enumInput =  Thread.currentThread().getContextClassLoader().getResourceAsStream("snap/data/csharptemplets/Enum.csharp.template");
		Scanner enumScanner = new Scanner(enumInput).useDelimiter("\\A");
		enumTemplate = enumScanner.next();
		enumScanner.close();
		enumInput.close();

		InputStream classInput =  Thread.currentThread().getContextClassLoader().getResourceAsStream("snap/data/csharptemplets/Class.csharp.template");
		Scanner classScanner = new Scanner(classInput).useDelimiter("\\A");
		classTemplate = classScanner.next();
		classScanner.close();		
	}
	@Override
	public void addStructures(java.util.Map<String, Short> currentMap, Structures input) throws Exception {
		inputs.add(input);

		for(Data s: input.getStructures()) {
			// The namespace is lowercased but the name is not, so "Game.Model" with "Player" gives
			// "game.model.Player".
			String fullClassname = input.getNameSpace().toLowerCase()+"."+s.getName();
			
			if(!structures.containsKey(fullClassname)) {
				structures.put(fullClassname, s);
				structureImports.put(s.getName(), input.getNameSpace().toLowerCase());
			} else
				throw new Exception("Class "+fullClassname+" defined twice in file set.");				
		}
	}

	@Override
	public void compile(java.util.Map<String, Short> currentMap, File output) throws Exception {
		for(Structures input: inputs) {
			for(Data s: input.getStructures()) {
				createClass(output, input.getNameSpace(), s);
			}
		}		
	}

	@Override
	public void buildSerializers(java.util.Map<String, Short> currentMap, String packageName, File output) throws Exception {
		// TODO Implement me...
	}

	
	private void createClass(File output, String nameSpace, Data s) throws IOException {
		// Data of any other kind produces no file.
		if(s instanceof Enum)
			createEnum(output, nameSpace, (Enum)s);
		else if(s instanceof Structure)
			createStructure(output, nameSpace, (Structure)s);
		else if(s instanceof StructureVolatile)
			createStructureVolatile(output, nameSpace, (StructureVolatile)s);
	}
	
	private void createEnum(File output, String nameSpace, Enum s) throws IOException {
		// Values are joined with ",\n", each indented by two tabs, so A and B become
		// "\t\tA,\n\t\tB".
		StringBuffer list = new StringBuffer();
		for(String value: s.getValues()) {
			if(list.length() != 0)
				list.append(",\n");
			list.append("\t\t"+value);				
		}
		
		String e = enumTemplate.replaceAll("\\Q${name}\\E", s.getName())
			.replaceAll("\\Q${package}\\E", nameSpace.toLowerCase())
			.replaceAll("\\Q${list}\\E", list.toString());
		
		// Dots in the namespace become folders, so "Game.Model" and "Color" write
		// output/game/model/Color.cs.
		File location = new File(output.getAbsolutePath()+"/"+nameSpace.toLowerCase().replaceAll("\\Q.\\E", "/")+"/"+s.getName()+".cs");
		location.getParentFile().mkdirs();
		try (OutputStream outputStream = new FileOutputStream(location)) {
			outputStream.write(e.getBytes());
		}
	}
	private void createStructureVolatile(File output, String nameSpace, StructureVolatile s) throws IOException {
		// Only the last structure in the list is used; with no list the class gets no fields and
		// the default constructor.
		Structure st = s.getStructures() != null? s.getStructures().get(s.getStructures().size()-1) : null;
		createStructure(output, nameSpace, s.getName(), s.getBase(), st != null? st.getData() : null, st != null? st.getConstructors():null);
	}
	private void createStructure(File output, String nameSpace, Structure s) throws IOException {
		createStructure(output, nameSpace, s.getName(), s.getBase(), s.getData(), s.getConstructors());
	}
	private void createStructure(File output, String nameSpace, String name, String base, List<Data> fields, List<Constructor> constructors) throws IOException {
		// A missing or blank base becomes "object", so every class names a base.
		if(base == null || base.trim().length() == 0)
			base = "object";
				
		StringBuffer members = new StringBuffer();
		StringBuffer constructorsBuffer = new StringBuffer();
		StringBuffer methods = new StringBuffer();
		StringBuffer staticMembers = new StringBuffer();
		Set<String> imports = new HashSet<String>();
		Set<Enum> enumDefinitions = new HashSet<Enum>();
		
		// A base defined in this file set gets a using line for its namespace.
		if(structureImports.containsKey(base)) {
			imports.add("using "+structureImports.get(base)+";");
		}

		// Each constructor becomes "public Name(int a,string b) : base(...) {" followed by one
		// assignment per set member.
		if(constructors != null) {
			for(Constructor constructor: constructors) {
				constructorsBuffer.append("\n\t\tpublic ");
				constructorsBuffer.append(name);
				constructorsBuffer.append("(");			
				
				if(constructor.getInputs() != null) {
					boolean first = true;
					for(Data field: constructor.getInputs()) {					
						String type = getType(field, imports, true);
						if(!first)
							constructorsBuffer.append(",");
						else
							first = false;
						constructorsBuffer.append(type);
						constructorsBuffer.append(" ");
						constructorsBuffer.append(field.getName());
					}
				}
				
				constructorsBuffer.append(")");
				// The base text is copied as written into the argument list of base(...).
				if(constructor.getBase() != null) {
					constructorsBuffer.append(" : base(");
					constructorsBuffer.append(constructor.getBase());
					constructorsBuffer.append(") ");
				}
				
				constructorsBuffer.append("{\n");
	
				if(constructor.getSets() != null) {			
					for(SetMember set: constructor.getSets()) {
						constructorsBuffer.append("\t\t\tthis.");
						constructorsBuffer.append(set.getName());
						constructorsBuffer.append("=");
						
						// Without a value the member is assigned from the parameter of the same
						// name, e.g. "this.score=score;".
						if(set.getValue() != null)
							constructorsBuffer.append(set.getValue());
						else
							constructorsBuffer.append(set.getName());
						constructorsBuffer.append(";\n");
					}
				}
				
				constructorsBuffer.append("\t\t}\n");
			}
		} else {
			// With no constructor list, one parameterless constructor is written that chains to
			// base().
			constructorsBuffer.append("\n\t\tpublic ");
			constructorsBuffer.append(name);
			constructorsBuffer.append("() : base() {\n\t\t}\n");	
		}
		
		if(fields != null) {
			for(Data field: fields) {		
				String type = getType(field, imports, true);
				// getType returns null only for an Enum whose type is null; that enum is declared
				// inside the class instead of becoming a member.
				if(type == null && field instanceof Enum)
					enumDefinitions.add((Enum)field);
				
				if(type != null) {
					StringBuffer m = members;	
					String fieldName = null;

					// Static fields keep their name as written and get no accessors.
					if(field.isStaticField()) {
						m = staticMembers;
						fieldName = field.getName();
						m.append("\t\tpublic static ");
					} else {
						// Instance fields get a lowercase first letter, so "Score" is stored as
						// "score".
						fieldName = field.getName().substring(0,1).toLowerCase() + field.getName().substring(1);
						if(useProtected)
							m.append("\t\tprotected ");
						else
							m.append("\t\tpublic ");
					}

					// Accessor names take an uppercase first letter, giving GetScore and SetScore
					// for "score".
					String fieldNameMethod = field.getName().substring(0,1).toUpperCase() + field.getName().substring(1);
						
					m.append(type);
					m.append(" ");
					m.append(fieldName);
					// Without a default the field has no initializer and takes the C# default.
					String defaultValue = getDefault(field, imports);
					if(defaultValue != null) {
						m.append("=");
						m.append(defaultValue);
					}
					m.append(";\n");
				
					if(!field.isStaticField()) {					
						methods.append("\t\tpublic ");
						methods.append(type);
						methods.append(" Get");
						methods.append(fieldNameMethod);
						methods.append("(){\n\t\t\treturn ");
						methods.append(fieldName);
						methods.append(";\n\t\t}\n\n\t\tpublic void Set");
						methods.append(fieldNameMethod);
						methods.append("(");
						methods.append(type);
						methods.append(" ");
						methods.append(fieldName);
						methods.append("){\n\t\t\tthis.");
						methods.append(fieldName);
						methods.append("=");
						methods.append(fieldName);
						methods.append(";\n\t\t}\n\n");
					}
				}
			}
		}
		
		// Each nested enum lists its values one per line, with commas between them but not after
		// the last.
		StringBuffer enumsBuffer = new StringBuffer();
		for(Enum e: enumDefinitions) {
			enumsBuffer.append("\t\tpublic enum ");			
			enumsBuffer.append(e.getName());
			enumsBuffer.append(" {\n");
			// Enum values are separated with commas.
			for(int t = 0; t < e.getValues().size(); t++) {
				String ename = e.getValues().get(t);
				enumsBuffer.append("\t\t\t");
				enumsBuffer.append(ename);
				if(t < e.getValues().size()-1)
					enumsBuffer.append(",\n");
				else
					enumsBuffer.append("\n");
			}
			enumsBuffer.append("\t\t};\n\n");
		}
		
		StringBuffer importsBuffer = new StringBuffer();
		// A class needs no using line for its own namespace, so that entry is dropped.
		imports.remove("using "+nameSpace.toLowerCase()+";");
		for(String importString: imports) {
			// The first using line is preceded by a newline; HashSet order makes the order of
			// using lines unspecified.
			if(importsBuffer.length() == 0)
				importsBuffer.append("\n");
			importsBuffer.append(importString);
			importsBuffer.append("\n");
		}
				
		// String.replace substitutes literally; static members come first, then nested enums, then
		// instance members.
		String e = classTemplate
			.replace("${package}", nameSpace.toLowerCase())
			.replace("${name}", name)
			.replace("${base}", base)
			.replace("${imports}", importsBuffer.toString())
			.replace("${members}", staticMembers.toString() + enumsBuffer.toString() + members.toString())
			.replace("${constructors}", constructorsBuffer.toString())
			.replace("${methods}", methods.toString());
			
		// Same path rule as for enums, e.g. output/game/model/Player.cs.
		File location = new File(output.getAbsolutePath()+"/"+nameSpace.toLowerCase().replaceAll("\\Q.\\E", "/")+"/"+name+".cs");
		location.getParentFile().mkdirs();
		try (OutputStream outputStream = new FileOutputStream(location)) {
			outputStream.write(e.getBytes());
		}
	}
	
	
	// Same as getType: C# takes value types as type arguments (int?, not Int?).
	private String getTypeObject(Data field, Set<String> imports) throws IOException {
		return getType(field, imports, true);
	}
	
	/**
	 * The primitive flag picks the value type or its nullable form, e.g. "int" or "int?"; the
	 * date, date-time and time kinds all map to DateTime.
	 */
	private String getType(Data field, Set<String> imports, boolean includeList) throws IOException {
		String type;
		if(field instanceof DataInt8) {
			if(field.isPrimitive())
				type = "byte";
			else
				type = "byte?";
		} else if(field instanceof DataInt16) {
			if(field.isPrimitive())
				type = "short";
			else
				type = "short?";
		} else if(field instanceof DataInt32) {
			if(field.isPrimitive())
				type = "int";
			else
				type = "int?";
		} else if(field instanceof DataInt64) {
			if(field.isPrimitive())
				type = "long";
			else
				type = "long?";
		} else if(field instanceof DataFloat32) {			
			if(field.isPrimitive())
				type = "float";
			else
				type = "float?";
		} else if(field instanceof DataFloat64) {
			if(field.isPrimitive())
				type = "double";
			else
				type = "double?";
		} else if(field instanceof DataBoolean) {
			if(field.isPrimitive())
				type = "bool";
			else
				type = "bool?";
		} else if(field instanceof DataString) {
			type = "string";
		} else if(field instanceof DataDate) {
			type = "DateTime";
		} else if(field instanceof DataDateTime) {
			type = "DateTime";
		} else if(field instanceof DataTime) {
			type = "DateTime";
		} else if(field instanceof Enum) {
			type = ((Enum)field).getType();
		} else if(field instanceof Map) {
			imports.add("using System.Collections.Generic;");
			Map m = (Map)field;
			// Key and value types keep their list suffix, so a value marked "list" gives
			// Dictionary<string,List<int>>.
			type = "Dictionary<"+getTypeObject(m.getKey(), imports)+","+getTypeObject(m.getType(), imports)+">";
		} else if(field instanceof Structure) {
			type = ((Structure)field).getType();
			if(structureImports.containsKey(type)) // a structure of this file set
				imports.add("using "+structureImports.get(((Structure)field).getType())+";");
		} else 
			throw new IOException("Unimplemented field type '"+field.getClass().getName()+"'");
		
		// List kinds compare without case; an int field marked "array2" becomes int[][], and one
		// marked "list" becomes List<int>.
		if(includeList) {
			if("array".equalsIgnoreCase(field.getList()))
				type = type+"[]";
			else if("array2".equalsIgnoreCase(field.getList()))
				type = type+"[][]";
			else if("array3".equalsIgnoreCase(field.getList()))
				type = type+"[][][]";
			else if("list".equalsIgnoreCase(field.getList())) {
				imports.add("using System.Collections.Generic;");
				type = "List<"+type+">";
			}
		}
		
		return type;
	}

	// Define the default value by the field type.
	private String getDefault(Data field, Set<String> imports) throws IOException {
		// For arrays the default value gives the lengths, and includeList is false so only the
		// element type is used: "array" with "5" on an int field gives "new int[5]".
		if("array".equalsIgnoreCase(field.getList())) {
			if(field.getDefaultValue() != null)
				return "new "+getType(field, imports, false)+"["+field.getDefaultValue()+"]";
			return "null";
		} else if("array2".equalsIgnoreCase(field.getList())) {
			if(field.getDefaultValue() != null) {
				// The default must hold one length per dimension, split at commas: "3,4" gives
				// "new int[3][4]".
				String[] params = field.getDefaultValue().split(",");
				return "new "+getType(field, imports, false)+"["+params[0]+"]["+params[1]+"]";	
			}
			return "null";
		} else if("array3".equalsIgnoreCase(field.getList())) {
			if(field.getDefaultValue() != null) {
				String[] params = field.getDefaultValue().split(",");
				return "new "+getType(field, imports, false)+"["+params[0]+"]["+params[1]+"]["+params[2]+"]";	
			}
			return "null";
		} else if("list".equalsIgnoreCase(field.getList())) {
			imports.add("using System.Collections.Generic;");
			// Lists always start as a new empty List, whatever default value is given.
			return "new List<"+getType(field, imports, false)+">()";
		} else {
			String defaultPrefix = "";
			String defaultPostfix = "";
			// Scalar defaults get a literal suffix: 10 on a 64-bit field becomes "10l", and 1.5 on
			// a 32-bit float becomes "1.5f".
			if(field instanceof DataInt64)
				defaultPostfix = "l";
			else if(field instanceof DataFloat32)
				defaultPostfix = "f";
			else if(field instanceof DataFloat64)
				defaultPostfix = "d";
			else if(field instanceof DataString) {
				// Strings are wrapped in quotes, so hi becomes "\"hi\"".
				defaultPostfix = "\"";
				defaultPrefix = "\"";
			} else if(field instanceof Map) {
				Map m = (Map)field;
				// Maps always get a new empty Dictionary, even without a default value.
				return "new Dictionary<"+getTypeObject(m.getKey(), imports)+","+getTypeObject(m.getType(), imports)+">()";						
			} else if(field instanceof Enum) {
				// Enum defaults are qualified by the enum type, so Red on a Color field becomes
				// "Color.Red".
				defaultPrefix = ((Enum)field).getType()+".";
			}
			if(field.getDefaultValue() == null)
				return null;
			return defaultPrefix + field.getDefaultValue() + defaultPostfix;
		}
	}
}
