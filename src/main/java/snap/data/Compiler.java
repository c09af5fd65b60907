package snap.data;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * 
 * Compiler takes XML definitions of objects and compiles them into plain old
 * objects in either java or c# depending on the implementation. It also builds
 * serializers based on those structures.
 * 
 * Running this program will call the main function and the calls the compileFiles function, only one main function is
 * needed to build all compilers.
 * 
 * main calls
 *    compileFiles calls
 *       addStructures for each file
 *    compile to compile all the structures into objects
 *    buildSerializers to build serializers for all the objects
 * 
 */
public abstract class Compiler {

	/**
	 * Registry keyed by lower-case type names, because main lowercases the type argument, so
	 * "Java" and "C#" both match. It only serves as a prototype whose class main instantiates
	 * again for each group.
	 */
	private static java.util.Map<String, Compiler> compilers = new HashMap<String, Compiler>();
			
	static {
      // Each compiler is registered on its own, so if one fails to load here it is simply absent
      // and main reports it as an unknown compiler.
      try {
    	  compilers.put("java", new CompilerJava(false));
	  } catch (IOException e) {
		e.printStackTrace();
	  }
      try {
    	  compilers.put("c#", new CompilerCSharp(false));
	  } catch (IOException e) {
	    e.printStackTrace();
	  }
	}
	
	/**
	 * Contains the currently defined classes during a compile phase. For each
	 * list of files (declared in a directory) this map is started up and
	 * destroyed during a compile. 
	 * 
	 * As processing proceeds this will combine all the classes from a file to
	 * here, later the compile functions will take all the structures and build them
	 * into classes.
	 * 
	 * @param input
	 * @throws Exception
	 */
	public abstract void addStructures(java.util.Map<String, Short> currentMap, Structures input) throws Exception;
	
	/**
	 * Will compile all loaded classes in addStructures into objects.
	 * @param output
	 * @throws Exception
	 */
	public abstract void compile(java.util.Map<String, Short> currentMap, File output) throws Exception;

	/**
	 * Will build serializers for all the classes declared during addStructures.
	 * @param packageName
	 * @param output
	 * @throws Exception
	 */
	public abstract void buildSerializers(java.util.Map<String, Short> currentMap, String packageName, File output) throws Exception;
	
	
	/**
	 * The whole tree is searched, but output paths come from each file's namespace, so every
	 * folder writes into the same destination. compile runs after each folder, once its files and
	 * subfolders have been added.
	 */
	private void compileFiles(java.util.Map<String, Short> currentMap, File sourceFolder, File destinationFolder) throws Exception {
		destinationFolder.mkdirs();
		for(File f: sourceFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Only directories and files ending in ".xml" in any case are visited; everything
				// else is ignored.
				return pathname.isDirectory() || pathname.getAbsolutePath().toLowerCase().endsWith(".xml");
			}})) {
			
			if(f.isDirectory()) // the namespaces, not the folders, place the classes
				compileFiles(currentMap, f, destinationFolder);
			else {
				Serializer serializer = new Persister();
				Structures input = serializer.read(Structures.class, f);
				addStructures(currentMap, input);
			}
		}
		compile(currentMap, destinationFolder);		
	}
	
	/**
	 * Usage:
	 * 
	 * compiler {type} {source} {destination}
	 * 
	 * type: Java/C#
	 * source: Location of source files.
	 * destination: Place where new source files should be build to. (This directory will be earsed
	 * if there are currently files there).
	 * 
	 * @param args
	 */
	public static void main(String args[]) throws Exception {
		try {
		// Arguments come in groups of four: type, source, destination, serializer package. For
		// example, 8 arguments make two groups.
		if(args.length < 4 || args.length % 4 != 0) {
			printHelp("Wrong number of arguments.");
			return;
		}

		// Each group is checked and generated before the next is looked at, so an invalid later
		// group stops the run after earlier groups were already written.
		for(int t = 0; t < args.length; t+=4) {
			String	type = args[t].toLowerCase();
			if(!compilers.containsKey(type)) {
				printHelp("Can not find compiler '"+args[t]+"'");
				return;
			}
			File source = new File(args[t+1]);
			if(!source.exists() || !source.isDirectory()) {
				printHelp("Source directory is invalid.");
				return;
			}
			File destination = new File(args[t+2]);
			if(destination.exists() && !destination.isDirectory()) {
				printHelp("Destination directory is invalid.");
				return;			
			}
			String serializerPackage = args[t+3];
			
			// The destination is emptied before generating, so stale output from removed
			// definitions does not survive.
			if(destination.exists())
				cleanFolder(destination);
			
			// A new compiler for each group: a compiler keeps the definitions it has read
			Compiler compiler = compilers.get(type).getClass().getConstructor(boolean.class).newInstance(false);
			// The same map is passed to compileFiles and buildSerializers for one group, and a new
			// one is started for the next group.
			java.util.Map<String, Short> currentMap = new HashMap<String, Short>();
			compiler.compileFiles(currentMap, source, destination);
			compiler.buildSerializers(currentMap, serializerPackage, destination);
		
		
		}
		} catch(Throwable t) {
			t.printStackTrace();
			System.exit(1); // the caller learns that the generation failed
		}
	}
	
	/**
	 * Children are deleted before their directory, since File.delete does not remove a non-empty
	 * directory. The folder itself is kept.
	 */
	private static void cleanFolder(File folder) {
		for(File f: folder.listFiles()) {
			if(f.isDirectory())
				cleanFolder(f);
			f.delete();
		}
	}
	
	private static void printHelp(String message) {
		System.out.println(
				(message != null? message+"\n":"") +
				"Usage\n\n" + 
				"compiler {type} {source} {destination}\n\n" + 
				"type: Java/C#\n" +
				"source: Location of source files.\n" + 
				"destination: Place where new source files should be build to. (This directory will be earsed " + 
				"if there are currently files there).\n\n");		
	}

}
