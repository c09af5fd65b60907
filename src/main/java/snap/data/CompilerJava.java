/*
 * Generates Java source files from parsed data definitions: top-level enums, data classes with
 * fields, constructors, getters and setters, one serializer class per non-enum definition, and a
 * central Serializer that registers every class under a short id. The constructor loads four text
 * templates from the classpath, and each generator fills their ${...} placeholders. Every input
 * must be registered through addStructures before compile or buildSerializers runs, because both
 * walk the accumulated inputs and rely on structureImports to add imports across namespaces. Files
 * are written under the output directory, in folders that mirror the lowercased package names.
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

public class CompilerJava extends Compiler {

	/**
	 * Whole template texts; each generator fills their ${...} placeholders by literal or regex
	 * replacement.
	 */
	private String enumTemplate;
	private String classTemplate;
	private String serializerClassTemplate;
	private String serializerTemplate;
	/**
	 * Maps a simple definition name to its lowercased namespace, so a base class or field type
	 * from this file set gets a wildcard import. A later namespace with the same simple name
	 * replaces the earlier entry.
	 */
	private java.util.Map<String, String> structureImports = new HashMap<String, String>();
	/**
	 * Keyed by lowercased namespace plus name; it only serves to reject a definition that appears
	 * twice.
	 */
	private java.util.Map<String, Data> structures = new HashMap<String, Data>();
	/**
	 * Inputs in the order they were added; compile and buildSerializers emit output in this order.
	 */
	private List<Structures> inputs = new ArrayList<Structures>();
	
	/**
	 * When true, generated instance fields are protected, otherwise public; static fields are
	 * always public.
	 */
	private boolean useProtected = true;
	
	/**
	 * Each template is read whole, because the \A delimiter matches only at the start of input and
	 * so next() returns the entire stream. A missing resource yields a null stream, and the
	 * Scanner constructor then fails.
	 */
	public CompilerJava(boolean useProtected) throws IOException {
		this.useProtected = useProtected;
		InputStream enums = Thread.currentThread().getContextClassLoader().getResourceAsStream("snap/data/javatemplets/Enum.java.template");
		Scanner enumScanner = new Scanner(enums).useDelimiter("\\A");
		this.enumTemplate = enumScanner.next();
		enumScanner.close();
		enums.close();
		InputStream classes = Thread.currentThread().getContextClassLoader().getResourceAsStream("snap/data/javatemplets/Class.java.template");
		Scanner classesScanner = new Scanner(classes).useDelimiter("\\A");
		this.classTemplate = classesScanner.next();
		classesScanner.close();

		InputStream serializer = Thread.currentThread().getContextClassLoader().getResourceAsStream("snap/data/javatemplets/Serializer.java.template");
		Scanner serializerScanner = new Scanner(serializer).useDelimiter("\\A");
		this.serializerTemplate = serializerScanner.next();
		serializerScanner.close();

		InputStream serializerClass = Thread.currentThread().getContextClassLoader().getResourceAsStream("snap/data/javatemplets/ClassSerializer.java.template");
		Scanner serializerClassScanner = new Scanner(serializerClass).useDelimiter("\\A");
		this.serializerClassTemplate = serializerClassScanner.next();
		serializerClassScanner.close();
	}

	/**
	 * The input is added to inputs before duplicates are checked. If a duplicate throws, the input
	 * stays listed and its definitions before the duplicate stay registered.
	 */
	public void addStructures(java.util.Map<String, Short> currentMap, Structures input) throws Exception {
		inputs.add(input);
		// Scan everything first
		for (Data d : input.getStructures()) {
			String fullClassname = input.getNameSpace().toLowerCase() + "." + d.getName();
			if (!structures.containsKey(fullClassname)) {
				structures.put(fullClassname, d);
				structureImports.put(d.getName(), input.getNameSpace().toLowerCase());
			}else{
				throw new Exception("Class "+fullClassname+" defined twice in file set.");
			}
		}
	}

	/**
	 * Writes one source file per definition, passing the namespace unchanged; each generator
	 * lowercases it for the package and path.
	 */
	public void compile(java.util.Map<String, Short> currentMap, File output) throws Exception {
		for (Structures input : inputs) {
			for (Data d : input.getStructures()) {
				createClass(output, input.getNameSpace(), d);
			}
		}
	}

	/**
	 * Generates every serializer and registers each non-enum class under a short id, writing any
	 * new id back into currentMap so the caller can keep it. For example, with currentMap
	 * {a.x=130, a.y=135}, the first unmapped class gets 136 and the next gets 137. With an empty
	 * map, or with no id above 128, the first new id is 129.
	 */
	public void buildSerializers(java.util.Map<String, Short> currentMap, String packageName, File output) throws Exception {
		StringBuffer serializers = new StringBuffer();
		short lastId = -1;
		for (Structures input : inputs) {
			for (Data d : input.getStructures()) {
				if (!(d instanceof Enum)) {

					// This lowercased full name is also printed as a class literal in the
					// generated code, so it matches the package that createStructure writes.
					String className = input.getNameSpace().toLowerCase() + "." + d.getName();
					Short classId = currentMap.get(className);
					if (classId == null) {
						// The -1 sentinel makes the maximum-id scan run at most once per call;
						// later new classes simply increment lastId.
						if (lastId == -1) {
							lastId = 128;
							for (short id : currentMap.values()) {
								if (id > lastId) {
									lastId = id;
								}
							}
						}
						lastId++;
						classId = lastId;
						currentMap.put(className, lastId);
					}
					createSerializer(packageName, input.getNameSpace().toLowerCase(), output, d);

					// Three registration lines per class: id to class, class to id, and id to a
					// new instance of its serializer, which lives in packageName.
					serializers.append(String.format("\t\tknownClasses.put((short)%s,%s.class);\n", classId, className));
					serializers.append(String.format("\t\tknownClassesIds.put(%s.class,(short)%s);\n", className, classId));
					serializers.append(String.format("\t\tknownSerializers.put((short)%s,new %s.%sSerializer());\n", classId, packageName, d.getName()));
				}
			}
		}

		String e = serializerTemplate.replace("${package}", packageName).replace("${addKnownClasses}", serializers.toString());

		// Dots in the package become directories; \Q.\E makes the dot literal. For example, "a.b"
		// writes output/a/b/Serializer.java.
		File location = new File(output.getAbsolutePath() + "/" + packageName.replaceAll("\\Q.\\E", "/") + "/Serializer.java");
		location.getParentFile().mkdirs();
		try (OutputStream outputStream = new FileOutputStream(location)) {
			// getBytes uses the platform default charset. FileOutputStream replaces any existing
			// file.
			outputStream.write(e.getBytes());
		}
	}

	/**
	 * A plain Structure counts as a single-version list; a StructureVolatile passes all of its
	 * versions. Enums and other kinds produce no serializer.
	 */
	private void createSerializer(String packageName, String dataPackageName, File output, Data d) throws IOException {
		if (!(d instanceof Enum)) {
			if (d instanceof Structure) {
				List<Structure> singleList = new ArrayList<Structure>();
				singleList.add((Structure) d);
				createStructureSerializer(packageName, dataPackageName, d.getName(), ((Structure) d).getBase(), output, singleList);
			} else if (d instanceof StructureVolatile)
				createStructureSerializer(packageName, dataPackageName, d.getName(), ((StructureVolatile) d).getBase(), output, ((StructureVolatile) d).getStructures());
		}

	}

	/**
	 * The wire version is the last index of the version list. Writing always uses the newest
	 * version, while reading gets one case and one readVersionN method per version. With three
	 * versions, version is 2, writes follow version 2's fields, and cases 0, 1 and 2 each call
	 * their own reader. An empty list gives -1 and get fails.
	 */
	private void createStructureSerializer(String packageName, String dataPackageName, String className, String parentClassName, File output, List<Structure> structureList) throws IOException {
		short version = (short) (structureList.size() - 1);
		StringBuffer writeMembers = new StringBuffer();
		// Write Current Version
		if (structureList.get(version).getData() != null)
			for (Data d : structureList.get(version).getData()) {
				// Enums and static fields are filtered the same way here and in the reader, so the
				// write order matches what readVersion of the newest version expects.
				if (!(d instanceof Enum) && !d.isStaticField()) {
					writeMembers.append("\t\t");
					// The first letter is lowercased to match the instance field names from
					// createStructure. For example, a DataInt32 named "Count" becomes
					// nio.writeInt32(instance.count).
					writeMembers.append(String.format(getWriteType(d), "instance." + d.getName().substring(0, 1).toLowerCase() + d.getName().substring(1)));
					writeMembers.append(";\n");
				}
			}

		StringBuffer readCases = new StringBuffer();
		StringBuffer readMethods = new StringBuffer();
		// Read All Version
		for (int v = 0; v < structureList.size(); v++) {
			Structure s = structureList.get(v);
			readCases.append("\t\tcase ");
			readCases.append(v);
			readCases.append(":readVersion");
			readCases.append(v);
			readCases.append("(value, serializer, nio);break;\n");

			readMethods.append("\n\tprivate void readVersion");
			readMethods.append(v);
			readMethods.append("(");
			readMethods.append(className);
			readMethods.append(" value,Serializer serializer,Serializer.NIOHelperRead nio) throws IOException {\n");
			// A version without data still gets an empty readVersion method, so every case label
			// has a target.
			if (s.getData() != null) {
				for (Data d : s.getData()) {
					if (!(d instanceof Enum) && !d.isStaticField()) {
						readMethods.append("\t\tvalue.");
						readMethods.append(d.getName().substring(0, 1).toLowerCase() + d.getName().substring(1));
						readMethods.append("=");
						readMethods.append(getReadType(d));
						readMethods.append(";\n");
					}
				}
			}
			readMethods.append("\t}");
		}

		// String.replace substitutes literally here, so $ or \ in names is not treated as regex
		// syntax.
		String e = serializerClassTemplate.replace("${class}", className) //
				.replace("${classPackage}", dataPackageName) //
				.replace("${version}", "" + version) //
				.replace("${package}", packageName) //
				.replace("${writeMembers}", writeMembers.toString()) //
				.replace("${readCases}", readCases.toString()) //
				.replace("${baseSerializer}", parentClassName != null ? String.format("new %sSerializer()", parentClassName) : "null") //
				.replace("${readMethods}", readMethods.toString());

		// Per-class serializers share the central Serializer's package directory and are named
		// <Class>Serializer.java.
		File location = new File(output.getAbsolutePath() + "/" + packageName.replaceAll("\\Q.\\E", "/") + "/" + className + "Serializer.java");
		location.getParentFile().mkdirs();
		try (OutputStream outputStream = new FileOutputStream(location)) {
			outputStream.write(e.getBytes());
		}

	}

	/**
	 * Definitions of any other kind are silently skipped.
	 */
	private void createClass(File output, String nameSpace, Data d) throws IOException {
		if (d instanceof Enum) {
			createEnum(output, nameSpace, (Enum) d);
		} else if (d instanceof Structure) {
			createStructure(output, nameSpace, (Structure) d);
		} else if (d instanceof StructureVolatile) {
			createStructureVolatile(output, nameSpace, (StructureVolatile) d);
		}
	}

	/**
	 * Values are joined with a comma and newline, each tab-indented. For example, [A, B] becomes
	 * "\tA,\n\tB".
	 */
	private void createEnum(File output, String nameSpace, Enum d) throws IOException {
		StringBuffer list = new StringBuffer();
		for (String value : d.getValues()) {
			if (list.length() != 0)
				list.append(",\n");
			list.append("\t" + value);
		}
		// Unlike the other generators, this uses replaceAll. The placeholder is quoted with \Q\E,
		// but the replacement text is still read as a regex replacement string.
		String e = enumTemplate.replaceAll("\\Q${name}\\E", d.getName()) //
				.replaceAll("\\Q${package}\\E", nameSpace.toLowerCase()) //
				.replaceAll("\\Q${list}\\E", list.toString()); //

		File location = new File(output.getAbsolutePath() + "/" + nameSpace.toLowerCase().replaceAll("\\Q.\\E", "/") + "/" + d.getName() + ".java");
		location.getParentFile().mkdirs();
		try (OutputStream outputStream = new FileOutputStream(location)) {
			outputStream.write(e.getBytes());
		}

	}

	/**
	 * Only the newest version becomes a class. A null version list yields a class with no fields
	 * and only the default constructor.
	 */
	private void createStructureVolatile(File output, String nameSpace, StructureVolatile d) throws IOException {
		// Just create a class for the last version
		Structure st = d.getStructures() != null ? d.getStructures().get(d.getStructures().size() - 1) : null;
		createStructure(output, nameSpace, d.getName(), d.getBase(), st != null ? st.getData() : null, st != null ? st.getConstructors() : null);
	}

	private void createStructure(File output, String nameSpace, Structure d) throws IOException {
		createStructure(output, nameSpace, d.getName(), d.getBase(), d.getData(), d.getConstructors());
	}

	/**
	 * Builds the class body in separate buffers (static members, nested enums, instance members,
	 * constructors and accessors) and then splices them into the class template.
	 */
	private void createStructure(File output, String nameSpace, String name, String base, List<Data> fields, List<Constructor> constructors) throws IOException {

		// A blank or missing base becomes Object, so ${base} always gets a class name.
		if (base == null || base.trim().length() == 0)
			base = "Object";

		StringBuffer members = new StringBuffer();
		StringBuffer constructorsBuffer = new StringBuffer();
		StringBuffer methods = new StringBuffer();
		StringBuffer staticMembers = new StringBuffer();
		// The set removes duplicate imports, but HashSet gives no fixed order, so import order in
		// the output can vary between runs.
		Set<String> imports = new HashSet<String>();
		Set<snap.data.Enum> enumDefinitions = new HashSet<snap.data.Enum>();

		imports.add("import java.io.*;");
		if (structureImports.containsKey(base))
			imports.add("import " + structureImports.get(base) + ".*;");

		// Records whether any declared constructor has no parameters; if none does, a public
		// no-argument constructor is added.
		boolean defaultConstructorBuilt = false;

		if (constructors != null) {
			for (Constructor constructor : constructors) {
				constructorsBuffer.append("\n\tpublic ");
				constructorsBuffer.append(name);
				constructorsBuffer.append("(");
				boolean first = true;
				if (constructor.getInputs() != null)
					for (Data field : constructor.getInputs()) {
						String type = getType(field, imports, true);
						if (!first) {
							constructorsBuffer.append(",");
						} else
							first = false;
						constructorsBuffer.append(type);
						constructorsBuffer.append(" ");
						constructorsBuffer.append(field.getName());
					}
				// first is still true only when no parameters were appended, meaning the inputs
				// were null or empty.
				if (first) { // Default Constructor
					defaultConstructorBuilt = true;
				}

				constructorsBuffer.append("){\n");

				// The constructor base is pasted verbatim as the super(...) argument text.
				if (constructor.getBase() != null) {
					constructorsBuffer.append("\t\tsuper(");
					constructorsBuffer.append(constructor.getBase());
					constructorsBuffer.append(");\n");
				}

				if (constructor.getSets() != null)
					for (SetMember set : constructor.getSets()) {
						constructorsBuffer.append("\t\tthis.");
						constructorsBuffer.append(set.getName());
						constructorsBuffer.append("=");
						// Values are pasted verbatim as Java expressions. Without a value, the
						// same-named parameter is assigned, so set "x" becomes this.x=x.
						if (set.getValue() != null)
							constructorsBuffer.append(set.getValue());
						else
							constructorsBuffer.append(set.getName());
						constructorsBuffer.append(";\n");
					}
				constructorsBuffer.append("\t}\n");
			}
			if (!defaultConstructorBuilt) {
				constructorsBuffer.append("\n\tpublic ");
				constructorsBuffer.append(name);
				constructorsBuffer.append("(){\n\t\tsuper();\n\t}\n");
			}
		} else {
			constructorsBuffer.append("\n\tpublic ");
			constructorsBuffer.append(name);
			constructorsBuffer.append("(){\n\t\tsuper();\n\t}\n");
		}

		if (fields != null) for (Data field : fields) {
			String type = getType(field, imports, true);
			// An enum field whose getType is null is emitted as a nested enum declaration instead
			// of a field.
			if (type == null && field instanceof snap.data.Enum) {
				enumDefinitions.add((snap.data.Enum) field);
			}
			if (type != null) {
				StringBuffer m = members;
				String fieldName;
				// Static fields keep their name as given. Instance fields lowercase the first
				// letter, and accessors uppercase it, so "Score" gives field score with getScore
				// and setScore. An empty name makes substring throw.
				if (field.isStaticField()) {
					m = staticMembers;
					fieldName = field.getName();
					m.append("\tpublic static ");
				} else {
					fieldName = field.getName().substring(0, 1).toLowerCase() + field.getName().substring(1);
					if(useProtected) m.append("\tprotected ");
					else m.append("\tpublic ");
				}
				String fieldNameMethod = field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1);
				m.append(type);
				m.append(" ");
				m.append(fieldName);
				// A null default leaves the field without an initializer, so Java's zero or null
				// default applies.
				String defaultValue = getDefault(field, imports);
				if (defaultValue != null) {
					m.append("=");
					m.append(defaultValue);
				}
				m.append(";\n");

				// Generate Set/Get only for non static
				if (!field.isStaticField()) {
					methods.append("\tpublic ");
					methods.append(type);
					methods.append(" get");
					methods.append(fieldNameMethod);
					methods.append("(){\n\t\treturn ");
					methods.append(fieldName);
					methods.append(";\n\t}\n\n\tpublic void set");
					methods.append(fieldNameMethod);
					methods.append("(");
					methods.append(type);
					methods.append(" ");
					methods.append(fieldName);
					methods.append("){\n\t\tthis.");
					methods.append(fieldName);
					methods.append("=");
					methods.append(fieldName);
					methods.append(";\n\t}\n\n");
				}
			}
		}

		StringBuffer enumsBuffer = new StringBuffer();
		for (snap.data.Enum e : enumDefinitions) {
			enumsBuffer.append("\tpublic enum ");
			enumsBuffer.append(e.getName());
			enumsBuffer.append(" {\n");
			for (int t = 0; t < e.getValues().size(); t++) {
				String ename = e.getValues().get(t);
				enumsBuffer.append("\t\t");
				enumsBuffer.append(ename);
				// Commas separate the values, with none after the last one.
				if (t < e.getValues().size() - 1)
					enumsBuffer.append(",\n");
				else
					enumsBuffer.append("\n");
			}
			enumsBuffer.append("\t};\n\n");
		}

		StringBuffer importsBuffer = new StringBuffer();
		// Drops a wildcard import of the class's own namespace, which would be redundant.
		imports.remove("import " + nameSpace + ".*;");
		for (String i : imports) {
			// A blank line is put before the first import only.
			if (importsBuffer.length() == 0)
				importsBuffer.append("\n");

			importsBuffer.append(i);
			importsBuffer.append("\n");
		}

		// Static members come first, then nested enums, then instance members, all in the single
		// ${members} slot.
		String e = classTemplate.replace("${package}", nameSpace.toLowerCase()) //
				.replace("${name}", name) //
				.replace("${base}", base) //
				.replace("${imports}", importsBuffer.toString()) //
				.replace("${members}", staticMembers.toString() + enumsBuffer.toString() + members.toString()) //
				.replace("${constructors}", constructorsBuffer.toString())//
				.replace("${methods}", methods.toString());

		File location = new File(output.getAbsolutePath() + "/" + nameSpace.toLowerCase().replaceAll("\\Q.\\E", "/") + "/" + name + ".java");
		location.getParentFile().mkdirs();
		try (OutputStream outputStream = new FileOutputStream(location)) {
			outputStream.write(e.getBytes());
		}
	}

	/**
	 * Boxed element names for Map generics: "int" becomes Integer, and anything else gets its
	 * first letter capitalised, so "long" becomes Long, "boolean" becomes Boolean, and "String" is
	 * unchanged.
	 */
	private String getTypeObject(Data field, Set<String> imports) throws IOException {
		String t = getType(field, imports, true);
		return t.equals("int") ? "Integer" : t.substring(0, 1).toUpperCase() + t.substring(1);
	}

	/**
	 * Maps a definition kind to its Java type name and adds any imports that name needs to the
	 * caller's set. isPrimitive picks the primitive or its wrapper, and the three date and time
	 * kinds all map to java.util.Date. A Map recurses through getTypeObject for its key and value,
	 * and unknown kinds throw IOException.
	 */
	private String getType(Data field, Set<String> imports, boolean includeList) throws IOException {
		String type = null;
		if (field instanceof DataInt8) {
			if (field.isPrimitive()) {
				type = "byte";
			} else {
				type = "Byte";
			}
		} else if (field instanceof DataInt16) {
			if (field.isPrimitive()) {
				type = "short";
			} else {
				type = "Short";
			}
		} else if (field instanceof DataInt32) {
			if (field.isPrimitive()) {
				type = "int";
			} else {
				type = "Integer";
			}
		} else if (field instanceof DataInt64) {
			if (field.isPrimitive()) {
				type = "long";
			} else {
				type = "Long";
			}
		} else if (field instanceof DataFloat32) {
			if (field.isPrimitive()) {
				type = "float";
			} else {
				type = "Float";
			}
		} else if (field instanceof DataFloat64) {
			if (field.isPrimitive()) {
				type = "double";
			} else {
				type = "Double";
			}
		} else if (field instanceof DataBoolean) {
			if (field.isPrimitive()) {
				type = "boolean";
			} else {
				type = "Boolean";
			}
		} else if (field instanceof DataString) {
			type = "String";
		} else if (field instanceof DataDate) {
			imports.add("import java.util.Date;");
			type = "Date";
		} else if (field instanceof DataDateTime) {
			imports.add("import java.util.Date;");
			type = "Date";
		} else if (field instanceof DataTime) {
			imports.add("import java.util.Date;");
			type = "Date";
		} else if (field instanceof snap.data.Enum) {
			type = ((snap.data.Enum) field).getType();
		} else if (field instanceof Map) {
			imports.add("import java.util.Map;");
			imports.add("import java.util.HashMap;");
			Map m = ((Map) field);
			type = "Map<" + getTypeObject(m.getKey(), imports) + "," + getTypeObject(m.getType(), imports) + ">";
		} else if (field instanceof Structure) {
			type = ((Structure) field).getType();
			if (structureImports.containsKey(type)) // a structure of this file set
				imports.add("import " + structureImports.get(((Structure) field).getType()) + ".*;");
		} else {
			throw new IOException("Unimplemented field type '" + field.getClass().getName() + "'");
		}

		// When includeList is set, array kinds add dimensions and "list" wraps the type, so a
		// boxed DataInt32 with "array2" gives Integer[][] and with "list" gives List<Integer>.
		// getDefault passes false to get the bare element type for new expressions.
		if (includeList) {
			if ("array".equalsIgnoreCase(field.getList())) {
				type += "[]";
			} else if ("array2".equalsIgnoreCase(field.getList())) {
				type += "[][]";
			} else if ("array3".equalsIgnoreCase(field.getList())) {
				type += "[][][]";
			} else if ("list".equalsIgnoreCase(field.getList())) {
				type = "List<" + type + ">";
				imports.add("import java.util.List;");
				imports.add("import java.util.ArrayList;");
			}
		}

		return type;

	}

	/**
	 * Returns the Java expression that reads one field in a generated readVersion method. Any
	 * non-null list marker, not only the four known ones, delegates to serializer.readFromNio, as
	 * do enums, maps and structures. Scalars use typed nio reads, with Object variants for boxed
	 * fields.
	 */
	private String getReadType(Data field) throws IOException {
		String read = null;
		if (field.getList() != null) {
			read = "serializer.readFromNio(nio)";
		} else {
		    if (field instanceof DataInt8) {
                if (field.isPrimitive()) {
                    read = "nio.readInt8()";
                } else {
                    read = "nio.readInt8Object()";
                }
            } else if (field instanceof DataInt16) {
                if (field.isPrimitive()) {
                    read = "nio.readInt16()";
                } else {
                    read = "nio.readInt16Object()";
                }
            } else if (field instanceof DataInt32) {
                if (field.isPrimitive()) {
                    read = "nio.readInt32()";
                } else {
                    read = "nio.readInt32Object()";
                }
            } else if (field instanceof DataInt64) {
                if (field.isPrimitive()) {
                    read = "nio.readInt64()";
                } else {
                    read = "nio.readInt64Object()";
                }
            } else if (field instanceof DataFloat32) {
                if (field.isPrimitive()) {
                    read = "nio.readFloat32()";
                } else {
                    read = "nio.readFloat32Object()";
                }
            } else if (field instanceof DataFloat64) {
                if (field.isPrimitive()) {
                    read = "nio.readFloat64()";
                } else {
                    read = "nio.readFloat64Object()";
                }
            } else if (field instanceof DataBoolean) {
                if (field.isPrimitive()) {
                    read = "nio.readBool()";
                } else {
                    read = "nio.readBoolObject()";
                }
            } else if (field instanceof DataString) {
                read = "nio.readString()";
            } else if (field instanceof DataDate) {
                read = "nio.readDate()";
            } else if (field instanceof DataDateTime) {
                read = "nio.readDate()";
            } else if (field instanceof DataTime) {
                read = "nio.readDate()";
			} else if (field instanceof snap.data.Enum) {
				read = "serializer.readFromNio(nio)";
			} else if (field instanceof Map) {
				read = "serializer.readFromNio(nio)";
			} else if (field instanceof Structure) {
				read = "serializer.readFromNio(nio)";
			} else {
				throw new IOException("Unimplemented field type '" + field.getClass().getName() + "'");
            }

		}

		return read;
	}

	/**
	 * Returns a format string whose %s receives the field access expression. Primitive and boxed
	 * scalars share one writer, and list-valued fields, enums, maps and structures delegate to
	 * serializer.writeToNio.
	 */
	private String getWriteType(Data field) throws IOException {
		String write = null;
		if (field.getList() != null) {
			write = "serializer.writeToNio(nio,%s)";
		} else {
			if (field instanceof DataInt8) {
				write = "nio.writeInt8(%s)";
			} else if (field instanceof DataInt16) {
				write = "nio.writeInt16(%s)";
			} else if (field instanceof DataInt32) {
				write = "nio.writeInt32(%s)";
			} else if (field instanceof DataInt64) {
				write = "nio.writeInt64(%s)";
			} else if (field instanceof DataFloat32) {
				write = "nio.writeFloat32(%s)";
			} else if (field instanceof DataFloat64) {
				write = "nio.writeFloat64(%s)";
			} else if (field instanceof DataBoolean) {
				write = "nio.writeBool(%s)";
			} else if (field instanceof DataString) {
				write = "nio.writeString(%s)";
			} else if (field instanceof DataDate) {
				write = "nio.writeDate(%s)";
			} else if (field instanceof DataDateTime) {
				write = "nio.writeDate(%s)";
			} else if (field instanceof DataTime) {
				write = "nio.writeDate(%s)";
			} else if (field instanceof snap.data.Enum) {
				write = "serializer.writeToNio(nio,%s)";
			} else if (field instanceof Map) {
				write = "serializer.writeToNio(nio,%s)";
			} else if (field instanceof Structure) {
				write = "serializer.writeToNio(nio,%s)";
			} else {
				throw new IOException("Unimplemented field type '" + field.getClass().getName() + "'");
            }

		}

		return write;
	}

	/**
	 * Returns the initializer text, or null for none. An array default gives its size, and array2
	 * or array3 take comma-separated sizes: "3,4" on a primitive DataFloat64 array2 gives new
	 * double[3][4], while fewer parts than dimensions throws. Lists and maps always get an empty
	 * collection, even without a default.
	 */
	private String getDefault(Data field, Set<String> imports) throws IOException {
		if ("array".equalsIgnoreCase(field.getList())) {
			if (field.getDefaultValue() != null) {
				return "new " + getType(field, imports, false) + "[" + field.getDefaultValue() + "]";
			} else {
				return "null";
			}
		} else if ("array2".equalsIgnoreCase(field.getList())) {
			if (field.getDefaultValue() != null) {
				String[] params = field.getDefaultValue().split(",");
				return "new " + getType(field, imports, false) + "[" + params[0] + "][" + params[1] + "]";
			} else {
				return "null";
			}
		} else if ("array3".equalsIgnoreCase(field.getList())) {
			if (field.getDefaultValue() != null) {
				String[] params = field.getDefaultValue().split(",");
				return "new " + getType(field, imports, false) + "[" + params[0] + "][" + params[1] + "][" + params[2] + "]";
			} else {
				return "null";
			}
		} else if ("list".equalsIgnoreCase(field.getList())) {
			return "new ArrayList<" + getType(field, imports, false) + ">()";
		} else {
			// Scalar literals take a suffix or wrapper: 5 on DataInt64 becomes 5l, and enum type
			// Color with default RED becomes Color.RED. String defaults are quoted without
			// escaping their contents.
			String defaultPrefix = "";
			String defaultPostfix = "";
			if (field instanceof DataInt64) {
				defaultPostfix = "l";
			} else if (field instanceof DataFloat32) {
				defaultPostfix = "f";
			} else if (field instanceof DataFloat64) {
				defaultPostfix = "d";
			} else if (field instanceof DataString) {
				defaultPostfix = "\"";
				defaultPrefix = "\"";
			} else if (field instanceof Map) {
				Map m = ((Map) field);
				return "new HashMap<" + getTypeObject(m.getKey(), imports) + "," + getTypeObject(m.getType(), imports) + ">()";
			} else if (field instanceof snap.data.Enum) {
				defaultPrefix = ((snap.data.Enum) field).getType()+".";
			}
			if (field.getDefaultValue() == null)
				return null;
			else
				return defaultPrefix + field.getDefaultValue() + defaultPostfix;
		}
	}

}
