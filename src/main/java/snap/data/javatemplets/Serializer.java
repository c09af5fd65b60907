/*
 * Converts a tree of boxed numbers, booleans, strings, dates, lists, maps, sets and arrays into a
 * compact little-endian byte stream, and rebuilds the tree from that stream. writeToNio writes
 * each value as a two-byte type id followed by its payload, which NIOHelperWrite encodes through a
 * 1024-byte buffer that it flushes to a channel. Payloads that may be null start with a 0/1
 * presence byte. readFromNio reads the id back and dispatches to the matching NIOHelperRead
 * method, which takes from the channel only as many bytes as each value needs. Containers recurse
 * through writeObject and readObject, so both sides must walk elements in the same order, and ids
 * above 128 go to registered ClassSerializer instances.
 */
package snap.data.javatemplets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility to serialize objects to dense memory and to read them.
 */
public class Serializer {

    /**
     * Type ids written as the two-byte prefix of values. Lowercase constants stand for primitives
     * and capitalised ones for their boxed forms. Ids below 64 (List) take the flat per-row path
     * in writeArray, and readArray resolves ids below 128 through the types map.
     */
    public enum Type {
        // base types
        int8((short) 0, byte.class), int16((short)1, short.class), int32((short)2, int.class), int64((short)3, long.class),
        float32((short)4, float.class), float64((short)5, double.class), bool((short)6, boolean.class),
        Int8((short)7, Byte.class), Int16((short)8, Short.class), Int32((short)9, Integer.class), Int64((short)10, Long.class),
        Float32((short)11, Float.class), Float64((short)12, Double.class), Bool((short)13, Boolean.class),
        String((short)14, java.lang.String.class),
        Date((short)15, java.util.Date.class), 
        // Embedded objects
        List((short)64, java.util.List.class ),
        /**
         * writeToNio detects arrays with isArray, so this base class only gives id 65 an entry in
         * knownClassesIds.
         */
        Array((short)65, java.lang.reflect.Array.class ),
        Map((short)80, java.util.Map.class ),
        Set((short)81, java.util.Set.class ),
        // Special indicators
        Null((short)127, null),
        /**
         * Null (127) is read back as a null value. Object (128) has no class and is the case
         * readArrayElements falls back to when an element id has no Type.
         */
        Object((short)128, null);
        // everything above is a class-id
        
        final short store;
        /**
         * Null for Null and Object, so the constructor leaves both out of knownClassesIds.
         */
        final Class<?> baseClass;
        
        Type( short store, Class<?> baseClass ) {
            this.store = store;
            this.baseClass = baseClass;
        }
        
        public short getStore() {
            return this.store;
        }
        
        public Class<?> getBaseClass() {
            return this.baseClass;
        }
        
    }
    
    /**
     * Single shared instance whose fields are only the id tables built once by the private
     * constructor; each read or write creates its own NIO helper and buffer.
     */
    static final Serializer instance = new Serializer();
    
    public static Serializer getInstance() {
        return Serializer.instance;
    }
    
    
    /**
     * Class id to class, consulted by readArray to pick the element class for ids of 128 and
     * above.
     */
    private Map<Short, Class<?>> knownClasses;
    /**
     * Reverse lookup used when writing: exact class to id. writeArray looks up the exact innermost
     * component class, so an ArrayList[] finds no id even though List.class has one.
     */
    private Map<Class<?>, Short> knownClassesIds;
    /**
     * Custom serializers per id; writeToNio and readFromNio hand them any value whose id lies
     * above the built-in range.
     */
    private Map<Short, ClassSerializer<? extends Object>> knownSerializers;
    /**
     * Id to Type, used by writeArray to choose the element loop and by readArray to recover the
     * element class.
     */
    private Map<Short, Type> types;
    
    
    /**
     * Builds both lookup directions from Type.values(), so a Type constant with a base class is
     * known to writeArray and readArray without further code.
     */
    private Serializer() {
        this.knownClasses = new HashMap<>();
        this.knownClassesIds = new HashMap<>();
        this.knownSerializers = new HashMap<>();
        this.types = new HashMap<>();
        // Initialize all the known classes
        for ( Type t : Type.values() ) {
            this.types.put(t.getStore(), t);
            if ( t.getBaseClass() != null )
                this.knownClassesIds.put(t.getBaseClass(), t.getStore() );
        }
        // Copies any class registered in knownClasses into the reverse map, so both maps hold the
        // same id and class pairs.
        for ( Short key : knownClasses.keySet() )
            this.knownClassesIds.put(knownClasses.get(key), key);
        
    }
    
    
    /**
     * Writes an object to a newly created output stream and returns the written bytes. The object may not be null.
     * @param instance to be written to the stream.
     * @return the bytes written to the stream
     * @throws IOException 
     */
    public byte[] writeToBytesArray( Object instance )
                                                  throws IOException {
        // writeToNio flushes its own buffer before returning, so once writeToChannel is done every
        // byte is already in the stream and toByteArray returns the complete encoding.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        WritableByteChannel channel = Channels.newChannel(outputStream);
        this.writeToChannel(channel, instance);
        channel.close();
        outputStream.close();
        return outputStream.toByteArray();
    }
    
    /**
     * Writes an object to the given channel, bytes are buffered using a 1K buffer.
     * @param channel to write the serialized object to.
     * @param instance the object to be written.
     * @throws IOException 
     */
    public void writeToChannel( WritableByteChannel channel, Object instance ) throws IOException {
        // Creates a new helper on every call, with its own 1024-byte little-endian buffer; nothing
        // carries over between calls.
        this.writeToNio(new NIOHelperWrite(channel), instance);
    }
    
    /**
     * The target type is only an unchecked cast, so a mismatch shows up as ClassCastException
     * where the caller assigns the result. main reads a String array back into String[] because
     * readArray builds that array from the String class.
     */
    public <type> type readFromByteArray( byte[] bytes ) throws IOException {
        InputStream input = new ByteArrayInputStream(bytes);
        ReadableByteChannel channel = Channels.newChannel(input);
        Object object = this.readFromNio(new NIOHelperRead(channel));
        channel.close();
        input.close();
        return (type) object;
    }
    
    /**
     * NIOHelperRead reads exactly the bytes each value needs, so the channel is left on the first
     * byte after this object. Repeated calls can therefore read objects that writeToChannel wrote
     * one after another.
     */
    public <type> type readFromChannel( ReadableByteChannel channel )
                                                              throws IOException {
        return (type) this.readFromNio(new NIOHelperRead(channel));
    }
    
    /**
     * The first matching instanceof test wins, so a value that is both a List and a registered
     * class is written as List. Arrays are tested after the collections.
     */
    void writeToNio( NIOHelperWrite nio, Object instance ) throws IOException {
        // A top-level null is refused; nested nulls are written by writeObject as a false presence
        // byte instead.
        if ( instance == null )
            throw new IOException("Can not serialize null");
        if ( instance instanceof Byte ) {
            // getStore returns a primitive short, so this picks the flag-free writeInt16(short).
            // The boxed writeInt8(Byte) that follows adds a presence byte, so a Byte takes 2+1+1
            // bytes, the layout readInt8Object expects.
            nio.writeInt16(Type.Int8.getStore());
            nio.writeInt8((Byte) instance);
        }
        else if ( instance instanceof Short ) {
            nio.writeInt16(Type.Int16.getStore());
            nio.writeInt16((Short) instance);
        }
        else if ( instance instanceof Integer ) {
            nio.writeInt16(Type.Int32.getStore());
            nio.writeInt32((Integer) instance);
        }
        else if ( instance instanceof Long ) {
            nio.writeInt16(Type.Int64.getStore());
            nio.writeInt64((Long) instance);
        }
        else if ( instance instanceof Float ) {
            nio.writeInt16(Type.Float32.getStore());
            nio.writeFloat32((Float) instance);
        }
        else if ( instance instanceof Double ) {
            nio.writeInt16(Type.Float64.getStore());
            nio.writeFloat64((Double) instance);
        }
        else if ( instance instanceof Boolean ) {
            nio.writeInt16(Type.Bool.getStore());
            nio.writeBool((Boolean) instance);
        }
        else if ( instance instanceof String ) {
            nio.writeInt16(Type.String.getStore());
            nio.writeString((String) instance);
        }
        else if ( instance instanceof java.util.Date ) {
            nio.writeInt16(Type.Date.getStore());
            nio.writeDate((java.util.Date) instance);
        }
        else if ( instance instanceof java.util.List ) {
            nio.writeInt16(Type.List.getStore());
            nio.writeList((java.util.List) instance);
        } else if ( instance instanceof java.util.Map ) {
            nio.writeInt16(Type.Map.getStore());
            nio.writeMap((java.util.Map) instance);
        }
        else if ( instance instanceof java.util.Set ) {
            nio.writeInt16(Type.Set.getStore());
            nio.writeSet((java.util.Set) instance);
        }
        else if ( instance.getClass().isArray() ) {
            nio.writeInt16(Type.Array.getStore());
            nio.writeArray(instance);
        }
        else if ( this.knownClassesIds.containsKey(instance.getClass()) ) {
            short id = this.knownClassesIds.get(instance.getClass());
            nio.writeInt16(id);
            this.knownSerializers.get(id).writeToNio(this, nio, instance);
        }
        else
            throw new IOException("Can not serialize unknown class type "+instance.getClass());
        // Flushes after every value, including each nested one reached through writeObject, so a
        // finished call leaves the buffer empty.
        nio.flush();
    }

    <readType> readType readFromNio( NIOHelperRead nio ) throws IOException {
        Object instance = null;
        
        // Every value begins with the two-byte id, read with the flag-free primitive reader.
        short type = nio.readInt16();
        
        // writeToNio only sees boxed values and never emits the lowercase primitive ids, but they
        // are still accepted here and read without a presence byte. The capitalised ids read the
        // presence byte first.
        if ( type == Type.int8.store )
            instance = nio.readInt8();
        else if ( type == Type.Int8.store )
            instance = nio.readInt8Object();
        else if ( type == Type.int16.store )
            instance = nio.readInt16();
        else if ( type == Type.Int16.store )
            instance = nio.readInt16Object();
        else if ( type == Type.int32.store )
            instance = nio.readInt32();
        else if ( type == Type.Int32.store )
            instance = nio.readInt32Object();
        else if ( type == Type.int64.store )
            instance = nio.readInt64();
        else if ( type == Type.Int64.store )
            instance = nio.readInt64Object();
        else if ( type == Type.float32.store )
            instance = nio.readFloat32();
        else if ( type == Type.Float32.store )
            instance = nio.readFloat32Object();
        else if ( type == Type.float64.store )
            instance = nio.readFloat64();
        else if ( type == Type.Float64.store )
            instance = nio.readFloat64Object();
        else if ( type == Type.bool.store )
            instance = nio.readBool();
        else if ( type == Type.Bool.store )
            instance = nio.readBoolObject();
        else if ( type == Type.String.store )
            instance = nio.readString();
        else if ( type == Type.Date.store )
            instance = nio.readDate();
        else if ( type == Type.List.store )
            instance = nio.readList();
        else if ( type == Type.Array.store )
            instance = nio.readArray();
        else if ( type == Type.Map.store )
            instance = nio.readMap();
        else if ( type == Type.Set.store )
            instance = nio.readSet();
        else if ( type == Type.Null.store )
            instance = null;
        else if ( type > Type.Object.store ) {
            // Ids above 128 go to the registered ClassSerializer. Any other id that matches no
            // branch, including 128, leaves the result null.
            instance = this.knownSerializers.get(type).read(this, nio);
        }
        
        // Unchecked cast to the type the caller asked for.
        return (readType) instance;
    }
    
    /**
     * Write side of the encoding. It packs values little-endian into a 1024-byte buffer and writes
     * the buffer to the channel whenever the next value would not fit, and at every flush.
     */
    class NIOHelperWrite {
        
        WritableByteChannel channel;
        ByteBuffer buffer;
        
        NIOHelperWrite( WritableByteChannel channel ) {
            this.channel = channel;
            this.buffer = ByteBuffer.allocate(1024); // standard 1K buffer
            // Must match the byte order set in NIOHelperRead, or every multi-byte value would be
            // read byte-swapped.
            this.buffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        
        /**
         * Flip, write, clear: moves the filled part to the channel and frees the whole buffer
         * again.
         */
        public void flush() throws IOException {
            this.buffer.flip();
            this.channel.write(this.buffer);
            this.buffer.clear();
        }
        
        /**
         * Makes room for a value of capacity bytes by writing out what is buffered; the widest
         * caller needs 8 bytes, which a cleared 1024-byte buffer always holds. With 3 bytes free,
         * writeInt32 first empties the buffer and then puts its 4 bytes.
         */
        public void testBuffer( int capacity ) throws IOException {
            if (capacity > this.buffer.remaining()) {
                this.buffer.flip();
                this.channel.write(this.buffer);
                this.buffer.clear();
            }
        }
        
        // Boxed values are written with a leading presence flag
        public void writeInt8( Byte b ) throws IOException {
            // A 1 or 0 byte comes before the value, so null costs one byte and the matching read
            // method can return null.
            this.writeBool( b != null );
            if ( b != null )
                this.writeInt8(b.byteValue());
        }

        public void writeInt16( Short s ) throws IOException {
            this.writeBool( s != null );
            if ( s != null )
                this.writeInt16(s.shortValue());
        }

        public void writeInt32( Integer i ) throws IOException {
            this.writeBool( i != null );
            if ( i != null )
                this.writeInt32(i.intValue());
        }

        public void writeInt64( Long l ) throws IOException {
            this.writeBool( l != null );
            if ( l != null )
                this.writeInt64(l.longValue());
        }

        public void writeFloat32( Float f ) throws IOException {
            this.writeBool( f != null );
            if ( f != null )
                this.writeFloat32(f.floatValue());
        }

        public void writeFloat64( Double d ) throws IOException {
            this.writeBool( d != null );
            if ( d != null )
                this.writeFloat64(d.doubleValue());
        }

        /**
         * b != null is a primitive boolean, so this calls the primitive overload, not itself.
         */
        public void writeBool( Boolean b ) throws IOException {
            this.writeBool( b != null );
            if ( b != null )
                this.writeBool(b.booleanValue());
        }
        
        /**
         * Each primitive writer reserves exactly its own width first; the buffer's byte order
         * decides the layout.
         */
        public void writeInt8( byte b ) throws IOException {
            this.testBuffer(1);
            this.buffer.put(b);
        }

        public void writeInt16( short s ) throws IOException {
            this.testBuffer(2);
            this.buffer.putShort(s);
        }

        public void writeInt32( int i ) throws IOException {
            this.testBuffer(4);
            this.buffer.putInt(i);
        }

        public void writeInt64( long i ) throws IOException {
            this.testBuffer(8);
            this.buffer.putLong(i);
        }

        public void writeFloat32( float f ) throws IOException {
            this.testBuffer(4);
            this.buffer.putFloat(f);
        }

        public void writeFloat64( double d ) throws IOException {
            this.testBuffer(8);
            this.buffer.putDouble(d);
        }

        public void writeBool( boolean b ) throws IOException {
            this.testBuffer(1);
            this.buffer.put( b ? (byte) 1 : (byte) 0 );
        }
        
        /**
         * Copies the array in chunks that fit the free space and writes each chunk out at once.
         * For 3000 bytes with 1000 free, the chunks are 1000, 1024 and 976, taking three channel
         * writes and leaving the buffer empty.
         */
        public void writeBytes( byte[] b ) throws IOException {
            int t = 0;
            while ( t < b.length ) {
                // Determine the size which is available in the current buffer
                int size = b.length - t;
                if ( size > this.buffer.remaining()) // test if the number of bytes is greater than the available remaining bytes, if so reduce the size
                    size = this.buffer.remaining(); 
                this.buffer.put(b, t, size); // write the given size from the given position in t  
                t += size; // add the done size
                this.buffer.flip(); // switch the buffer for a reading operation
                this.channel.write(this.buffer); // flush the buffer
                this.buffer.clear(); // clear the buffer for the next bunch of bytes
            }
        }
        
        /**
         * Layout: presence byte, a four-byte count of UTF-8 bytes (not chars), then the bytes. "é"
         * is written as flag 1, count 2, then its two bytes.
         */
        public void writeString( String s ) throws IOException {
            this.writeBool( s != null );
            if ( s != null ) {
                byte[] b = s.getBytes(StandardCharsets.UTF_8);
                this.writeInt32(b.length);
                if ( b.length > 0 )
                    this.writeBytes(b);
            }
        }
        
        /**
         * Stored as the epoch milliseconds from getTime, so a Date reads back with the same
         * millisecond value.
         */
        public void writeDate( java.util.Date d ) throws IOException {
            this.writeBool( d != null );
            if ( d != null ) {
                this.writeInt64(d.getTime());
            }
        }
        
        /**
         * Nested values get a presence byte and then the full id-plus-payload form through
         * writeToNio, which lets lists, maps, sets and object arrays hold nulls and mixed types.
         */
        public void writeObject( Object obj ) throws IOException {
            this.writeBool(obj != null);
            if ( obj != null )
                Serializer.this.writeToNio(this,obj);
        }
        
        // Only the first row's lengths are written: every row must have them (a null row counts as empty)
        private void testLengths( Object sub, int[] lengths, int d ) throws IOException {
            // Recurses through every row down to the second-to-last dimension, comparing each
            // length with the one recorded from the first row. int[][]{{1,2},{3}} records lengths
            // [2,2] and fails at the second row, whose length is 1.
            if ( ( sub == null ? 0 : Array.getLength(sub) ) != lengths[d] )
                throw new IOException("Can not serialize an array whose rows differ in length");
            if ( d < lengths.length-1 )
                for ( int t = 0 ; t < lengths[d] ; t++ )
                    this.testLengths(Array.get(sub, t), lengths, d+1);
        }
        
        /**
         * Layout: presence byte, the id of the innermost component class, the dimension count as
         * one byte, one four-byte length per dimension, then the elements in row-major order.
         */
        public void writeArray( Object array ) throws IOException {
            this.writeBool( array != null );
            if ( array != null ) {
                int dimensions = 0; // get the dimensions of the given array
                Class<?> instanceClass = array.getClass();
                // Strips one array level per pass; String[][] yields 2 dimensions and component
                // class String.
                while ( instanceClass.isArray() ){
                    dimensions++;
                    instanceClass = instanceClass.getComponentType();
                }
                
                // determine the type of data to write
                Short typeId = Serializer.this.knownClassesIds.get(instanceClass);
                // Only component classes in knownClassesIds can be written. An array whose runtime
                // component is Object fails here whatever it holds.
                if ( typeId == null ) 
                    throw new IOException("Can not serialize a class of unknown type '"+instanceClass.getName()+"'");
                this.writeInt16(typeId.shortValue());
                Type type = Serializer.this.types.get(typeId);
                // write the number of dimensions
                this.writeInt8( (byte) dimensions );
                // Lengths come from following element 0 down each level, so they describe the
                // first row only; testLengths then checks every other row against them.
                int[] lengths = new int[dimensions];
                Object sub = array; // keep the current subarray, on 0 subarray should be the given array
                long totalItemLength = 0;
                for ( int d = 0 ; d < dimensions ; d++ ) {
                    // Once a level is empty or null, every deeper length is written as 0.
                    if ( sub == null )
                        lengths[d] = 0;
                    else {
                        lengths[d] = Array.getLength(sub);
                        if ( lengths[d] > 0 )
                            sub = Array.get(sub, 0);
                        else 
                            sub = null;
                    }
                    this.writeInt32(lengths[d]);
                    // Product of the lengths; the zero test seeds it with the first length.
                    // Lengths [2,3,4] give 2, 6, 24. A zero anywhere makes every later length zero
                    // too, so the product stays 0 and no elements are written.
                    if ( totalItemLength == 0 )
                        totalItemLength = lengths[d]; 
                    else
                        totalItemLength *= lengths[d];
                }
                // Rejects ragged arrays before any element is written, though the header is
                // already in the buffer by then.
                this.testLengths(array, lengths, 0);
                
                // Store the indexes of the current item
                int[] index = new int[dimensions];
                
                // Ids below 64 are the scalar, String and Date types. Their rows are written with
                // the type's own encoder and carry no id per element.
                if ( typeId < Type.List.getStore() ) { // base types
                    // the idea is to have a fix storage position for the index on the last dimension
                    // so run over all the dimensions and run step by step.
                    for ( long item = 0l ; item < totalItemLength ; item+=lengths[lengths.length-1] ) {
                        // The current item, for every length
                        long i = item;
                        // item counts elements and moves one whole last-dimension row per pass,
                        // and a mixed-radix split over lengths gives that row's indexes. With
                        // lengths [2,3], item 3 gives index[1]=0 and index[0]=1, so row 1. Since
                        // the total is 0 whenever any length is 0, the step is never 0 inside the
                        // loop.
                        for ( int d = dimensions-1 ; d >= 0 ; d-- ) {
                            index[d] = (int) (i%lengths[d]);
                            i = i/lengths[d];
                        }
                        // now collect the current items
                        Object o = array;
                        // Follows all but the last index, ending on the one-dimensional row that
                        // the switch casts to its concrete array type. For one dimension this is
                        // the array itself.
                        for ( int d = 0 ; d < dimensions-1 ; d++ )
                            o = Array.get(o, index[d]); // calculated the current object (and should be an array)
                        // now got through the elements of type
                        // !Ugly but fast solution -> we know or type...
                        switch ( type ) {
                        // Primitive rows are written without presence bytes. The boxed, String and
                        // Date cases below use the overloads that write one per element, so null
                        // elements survive.
                        case int8:
                            for ( byte b: (byte[]) o )
                                this.writeInt8(b);
                            break;
                        case int16:
                            for ( short b: (short[]) o )
                                this.writeInt16(b);
                            break;
                        case int32:
                            for ( int b: (int[]) o )
                                this.writeInt32(b);
                            break;
                        case int64:
                            for ( long b: (long[]) o )
                                this.writeInt64(b);
                            break;
                        case float32:
                            for ( float b: (float[]) o )
                                this.writeFloat32(b);
                            break;
                        case float64:
                            for ( double b: (double[]) o )
                                this.writeFloat64(b);
                            break;
                        case bool:
                            for ( boolean b: (boolean[]) o )
                                this.writeBool(b);
                            break;
                        case Int8:
                            for ( Byte b: (Byte[]) o )
                                this.writeInt8(b);
                            break;
                        case Int16:
                            for ( Short b: (Short[]) o )
                                this.writeInt16(b);
                            break;
                        case Int32:
                            for ( Integer b: (Integer[]) o )
                                this.writeInt32(b);
                            break;
                        case Int64:
                            for ( Long b: (Long[]) o )
                                this.writeInt64(b);
                            break;
                        case Float32:
                            for ( Float b: (Float[]) o )
                                this.writeFloat32(b);
                            break;
                        case Float64:
                            for ( Double b: (Double[]) o )
                                this.writeFloat64(b);
                            break;
                        case Bool:
                            for ( Boolean b: (Boolean[]) o )
                                this.writeBool(b);
                            break;
                        case String:
                            for ( String b: (String[]) o )
                                this.writeString(b);
                            break;
                        case Date:
                            for ( java.util.Date b: (java.util.Date[]) o )
                                this.writeDate(b);
                            break;
                        // Covers any Type below 64 that has no case above.
                        default:
                            throw new IOException("Incorrect attempt to process an arrya of type '"+type+"'");
                        }           
                    }
                } else 
                    for ( long item = 0l ; item < totalItemLength ; item++ ) {
                        // The current item, for every length
                        long i = item;
                        // Same mixed-radix split as above, but item steps one element at a time
                        // across all dimensions.
                        for ( int d = dimensions-1 ; d >= 0 ; d-- ) {
                            index[d] = (int) (i%lengths[d]);
                            i = i/lengths[d];
                        }
                        // now collect the current items
                        Object o = array;
                        // Goes down every dimension to reach the element itself.
                        for ( int d = 0 ; d < dimensions ; d++ )
                            o = Array.get(o, index[d]); 
                        // Each element carries its own presence byte and type id, so rows of mixed
                        // or null content are kept.
                        this.writeObject(o);
                    }
            }
        }
        
        /**
         * Layout: presence byte, four-byte size, then each element in iteration order through
         * writeObject.
         */
        public void writeList( java.util.List<Object> list ) throws IOException {
            this.writeBool( list != null );
            if ( list != null ) {
                this.writeInt32(list.size());
                for ( Object o : list )
                    this.writeObject(o);
            }
        }
        
        /**
         * Entries follow the map's own iteration order, key before value. readMap refills a
         * HashMap, so that order is not kept.
         */
        public void writeMap( java.util.Map<Object,Object> map ) throws IOException {
            this.writeBool( map != null );
            if ( map != null ) {
                this.writeInt32(map.size());
                for ( java.util.Map.Entry<Object, Object> es : map.entrySet() ) {
                    this.writeObject(es.getKey());
                    this.writeObject(es.getValue());
                }
            }
        }
        
        /**
         * Same layout as writeList; readSet collects the elements into a HashSet.
         */
        public void writeSet( java.util.Set<Object> set ) throws IOException{
            this.writeBool( set != null );
            if ( set != null ) {
                this.writeInt32(set.size());
                for ( Object o : set )
                    this.writeObject(o);
            }
        }
    }
    
    
    
    /**
     * Round-trip demo that writes 1024 random lowercase strings to bytes and reads them back.
     */
    public static void main( String[] args ) {
        String s = "abcdefghijklmnopqrstuvwxyz";
        
        // Declared as Object[] but created as String[], so writeArray sees component String (id
        // 14) rather than Object, which has no id.
        Object[] strings = new java.lang.String[1024];
        for ( int t = 0 ; t < strings.length ; t++ ) {
            StringBuffer sb = new StringBuffer();
            // Math.random lies in [0,1), so l ranges from 100 to 355.
            int l = (int) ( 100 + 256*Math.random() );
            for ( int p = 0 ; p < l ; p++ ) {
                int o = (int) ( Math.random() * s.length() );
                sb.append(s.substring(o, o+1));
            }
            strings[t] = sb.toString();
        }
        
        try {
            byte[] b = Serializer.getInstance().writeToBytesArray(strings);
            // readArray rebuilds a String[] from the String base class, so the cast in this
            // assignment succeeds.
            String[] ss = Serializer.getInstance().readFromByteArray(b);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Read side. It fills a 1024-byte little-endian buffer with only the bytes the next value
     * needs, so the channel is never read past the current object.
     */
    class NIOHelperRead{
        
        ReadableByteChannel channel;
        ByteBuffer buffer;
        
        NIOHelperRead( ReadableByteChannel channel ) throws IOException {
            this.channel = channel;
            this.buffer = ByteBuffer.allocate(1024); // standard 1K buffer
            this.buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Get the first data from the channel: the type id only, the channel may carry a next object
            this.buffer.limit(2);
            // May read fewer than two bytes; readInt16 then tops up the rest through testBuffer.
            channel.read(buffer);
            this.buffer.flip(); // switch the buffer for reading
        }

        /**
         * Ensures capacity unread bytes are ready: keeps any leftover bytes at the front, then
         * reads until exactly capacity are present. With 1 byte left and readInt32, compact leaves
         * position 1, the limit becomes 4, 3 bytes are read and flip makes 4 readable. A read
         * returning 0 or -1 ends with EOFException.
         */
        public void testBuffer( int capacity ) throws IOException {
            if (capacity > this.buffer.remaining()) {
                this.buffer.compact(); // throws away all bytes up to the current position of the buffer pointer and shifts the remaining bytes to the front.
                this.buffer.limit(capacity); // read no further than the value
                while (this.buffer.position() < capacity) // a read may return fewer bytes than the value needs
                    if (this.channel.read(this.buffer) <= 0 )
                        throw new EOFException("Buffer out of data");
                this.buffer.flip();
            }
        }
        
        /**
         * Boxed readers mirror the write overloads: a false presence byte yields null, otherwise
         * the primitive value follows.
         */
        public Byte readInt8Object() throws IOException {
            if (! this.readBool() ) return null;
            return this.readInt8();
        }
        
        public Short readInt16Object() throws IOException {
            if (! this.readBool() ) return null;
            return this.readInt16();
        }
        
        public Integer readInt32Object() throws IOException {
            if (! this.readBool() ) return null;
            return this.readInt32();
        }
        
        public Long readInt64Object() throws IOException {
            if (! this.readBool() ) return null;
            return this.readInt64();
        }
        
        public Float readFloat32Object() throws IOException {
            if (! this.readBool() ) return null;
            return this.readFloat32();
        }
        
        public Double readFloat64Object() throws IOException {
            if (! this.readBool() ) return null;
            return this.readFloat64();
        }
        
        public Boolean readBoolObject() throws IOException {
            if (! this.readBool() ) return null;
            return this.readBool();
        }
        
        /**
         * Primitive readers expect no presence byte, matching the id prefix and the rows of
         * primitive arrays.
         */
        public byte readInt8() throws IOException {
            this.testBuffer(1);
            return this.buffer.get();
        }

        public short readInt16() throws IOException {
            this.testBuffer(2);
            return this.buffer.getShort();
        }

        public int readInt32() throws IOException {
            this.testBuffer(4);
            return this.buffer.getInt();
        }

        public long readInt64() throws IOException {
            this.testBuffer(8);
            return this.buffer.getLong();
        }

        public float readFloat32() throws IOException {
            this.testBuffer(4);
            return this.buffer.getFloat();
        }

        public double readFloat64() throws IOException {
            this.testBuffer(8);
            return this.buffer.getDouble();
        }

        public boolean readBool() throws IOException {
            this.testBuffer(1);
            byte b = this.buffer.get();
            if ( b < 0 || b > 1 ) // Booleans are stored as a byte of 0 or 1
                throw new IOException("Reading boolean only expects 0 or 1 got "+b);
            return b == 1;
        }
        
        /**
         * Takes what is already buffered, then refills only the bytes still missing, at most 1024,
         * until b is full. For 3000 bytes with nothing buffered, the first pass copies 0 and
         * requests 1024; a read that returns fewer bytes just leads to another pass.
         */
        public void readBytes( byte[] b ) throws IOException {
            int t = 0;
            while ( t < b.length ) {
                // Determine the size which is available in the current buffer
                int size = b.length - t;
                if ( size > this.buffer.remaining()) // test if the number of bytes is greater than the available remaining bytes, if so reduce the size
                    size = this.buffer.remaining(); 
                this.buffer.get(b, t, size); // write the given size from the given position in t  
                t += size; // add the done size
                if ( t < b.length ) { // switch for a next reading operation 
                    this.buffer.clear().limit(Math.min(b.length - t, this.buffer.capacity())); // read no further than the bytes
                    if (this.channel.read(this.buffer) <= 0 )
                        throw new EOFException("Buffer out of data");
                    this.buffer.flip();
                }
            }
        }
        
        /**
         * The length is the UTF-8 byte count written by writeString. A length of 0 gives an empty
         * string without reading the channel.
         */
        public String readString() throws IOException {
            if (! this.readBool() ) return null;
            int length = this.readInt32();
            byte[] b = new byte[length];
            this.readBytes(b);
            return new String(b, StandardCharsets.UTF_8);
        }
        
        /**
         * Milliseconds since the epoch, as writeDate stored them.
         */
        public java.util.Date readDate() throws IOException {
            if (! this.readBool() ) return null;
            return new java.util.Date( this.readInt64() );
        }
        
        /**
         * A false presence byte means a null element; otherwise a full id-prefixed value follows
         * and is decoded recursively.
         */
        public Object readObject() throws IOException {
            if (! this.readBool() ) return null;
            return Serializer.this.readFromNio(this);
        }
        
        /**
         * Fills one innermost row in place, using the element encoding writeArray used for that
         * type. Primitive Types go through Array.setX with no flags, the rest through readers that
         * check the presence byte.
         */
        private void readArrayElements( Object array, Type type ) throws IOException {
            switch ( type == null ? Type.Object : type ) { // a class id has no type: read objects
            case int8:
                for ( int t = 0 ; t < Array.getLength(array) ; t++ )
                    Array.setByte(array, t, this.readInt8());
                break;
            case int16:
                for ( int t = 0 ; t < Array.getLength(array) ; t++ )
                    Array.setShort(array, t, this.readInt16());
                break;
            case int32:
                for ( int t = 0 ; t < Array.getLength(array) ; t++ )
                    Array.setInt(array, t, this.readInt32());
                break;
            case int64:
                for ( int t = 0 ; t < Array.getLength(array) ; t++ )
                    Array.setLong(array, t, this.readInt64());
                break;
            case float32:
                for ( int t = 0 ; t < Array.getLength(array) ; t++ )
                    Array.setFloat(array, t, this.readFloat32());
            break;
            case float64:
                for ( int t = 0 ; t < Array.getLength(array) ; t++ )
                    Array.setDouble(array, t, this.readFloat64());
            break;
            case bool:
                for ( int t = 0 ; t < Array.getLength(array) ; t++ )
                    Array.setBoolean(array, t, this.readBool());
            break;
            case Int8:
                for ( int t = 0 ; t < Array.getLength(array) ; t++ )
                    Array.set(array, t, this.readInt8Object());
                break;
            case Int16:
                for ( int t = 0 ; t < Array.getLength(array) ; t++ )
                    Array.set(array, t, this.readInt16Object());
                break;
            case Int32:
                for ( int t = 0 ; t < Array.getLength(array) ; t++ )
                    Array.set(array, t, this.readInt32Object());
                break;
            case Int64:
                for ( int t = 0 ; t < Array.getLength(array) ; t++ )
                    Array.set(array, t, this.readInt64Object());
                break;
            case Float32:
                for ( int t = 0 ; t < Array.getLength(array) ; t++ )
                    Array.set(array, t, this.readFloat32Object());
                break;
            case Float64:
                for ( int t = 0 ; t < Array.getLength(array) ; t++ )
                    Array.set(array, t, this.readFloat64Object());
                break;
            case Bool:
                for ( int t = 0 ; t < Array.getLength(array) ; t++ )
                    Array.set(array, t, this.readBoolObject());
                break;
            case String:
                for ( int t = 0 ; t < Array.getLength(array) ; t++ )
                    Array.set(array, t, this.readString());
                break;
            case Date:
                for ( int t = 0 ; t < Array.getLength(array) ; t++ )
                    Array.set(array, t, this.readDate());
                break;
            // Ids of 64 and above, as well as class ids, read each element as a complete nested
            // value.
            default:
                for ( int t = 0 ; t < Array.getLength(array) ; t++ )
                    Array.set(array, t, this.readObject());
            }
        }
        
        /**
         * Reads the header written by writeArray and builds the nested arrays level by level,
         * filling each innermost row as soon as it exists. All lengths come before the elements in
         * the stream, and rows are filled in the same row-major order in which they were written.
         */
        public Object readArray() throws IOException {
            if (! this.readBool() ) return null;
            
            short type = this.readInt16();
            // Read as a signed byte, matching the (byte) cast on write.
            int dimensions = this.readInt8();
            
            int[] lengths = new int[dimensions];
            int[] index = new int[dimensions];
            long currentItems = 0;
            Object array = null;
            
            // Try to create an empty array of the correct type
            Class<?> arrayClass = null;
            // Ids below 128 take the element class from Type: 2 gives int.class and 14 gives
            // String.class.
            if ( type < Type.Object.getStore() )
                arrayClass = Serializer.this.types.get(type).getBaseClass();
            else
                arrayClass = Serializer.this.knownClasses.get(type);
            
            // Read over all the dimensions
            for ( int t = 0 ; t < dimensions ; t++ ) {
                lengths[t] = this.readInt32();
                
                // The outermost array comes first; with several dimensions its rows stay null
                // until the later passes create them.
                if ( t == 0 ) {
                    if ( t == dimensions - 1 ) { // 1D 
                        array = Array.newInstance(arrayClass, lengths[t]);
                        // do the typed read and continue
                        this.readArrayElements(array, Serializer.this.types.get(type));
                    } else { // is a multidimensional array
                        // Builds an empty throwaway array with dimensions-1 levels only to get its
                        // class. For int with 2 dimensions, the result is new int[lengths[0]][]
                        // with null rows.
                        array = Array.newInstance(Array.newInstance(arrayClass, new int[dimensions - 1]).getClass(), lengths[t]);
                    }
                    // Number of slots reached so far; each later length multiplies it.
                    currentItems = lengths[t];
                } else {
                    // now we already have an array, for this we need to go to the correct positions and set the new array part , or write values
                    for ( int i = 0 ; i < currentItems ; i++ ) {
                     // The current item, for every length
                        long p = i;
                        // Splits i into the indexes of the first t dimensions, the same way the
                        // writer does.
                        for ( int d = t-1 ; d >= 0 ; d-- ) {
                            index[d] = (int) (p%lengths[d]);
                            p = p/lengths[d];
                        }
                        
                        Object sub = array;
                        // run over all the indexes
                        for ( int d = 0 ; d < t ; d++ ) {
                            // Walks down the first t levels, creating missing rows of length
                            // lengths[t] on the way. For int[2][3], at t=1 each of the 2 rows is
                            // null, so an int[3] is set in it and then filled with three int
                            // reads.
                            Object aa = Array.get(sub, index[d]);
                            if ( aa == null ) {
                                // Create a new array 
                                if ( d + 2 == dimensions ) // all further will be of base class, not an array
                                    Array.set(sub, index[d], Array.newInstance(arrayClass, lengths[t]));
                                else // of arrays with the dimensions that are left
                                    Array.set(sub, index[d], Array.newInstance(Array.newInstance(arrayClass, new int[dimensions - d - 2]).getClass(), lengths[t]));
                                // Moves into the row just created, so that row is the one filled
                                // or entered next.
                                sub = Array.get(sub, index[d]);
                            } else 
                                sub = aa;
                        }
                        
                        // Now found the correct one 
                        if ( t == dimensions-1 )
                            this.readArrayElements(sub, Serializer.this.types.get(type));
                    }
                    // With lengths [2,3,4]: 2 slots after the first pass, 6 after the second, 24
                    // after the third.
                    currentItems *= lengths[t];
                }
            }
            return array;
        }
        
        /**
         * Reads the size, then that many nested values in order, as writeList wrote them; each
         * element cast is unchecked.
         */
        @SuppressWarnings("unchecked")
        public <type> List<type> readList() throws IOException {
            if (! this.readBool() ) return null;
            int size = this.readInt32();
            List<type> list = new ArrayList<type>(size); 
            for ( int t = 0 ; t < size ; t++ )
                list.add((type) this.readObject());
            return list;
        }
       
        /**
         * Rebuilds into a HashMap, reading the key and then the value of each entry. Keys that are
         * equal once read keep the last value, leaving fewer entries than size.
         */
        @SuppressWarnings("unchecked")
        public <key, value> Map<key, value> readMap() throws IOException {
            if (! this.readBool() ) return null;
            int size = this.readInt32();
            Map<key, value> map = new HashMap<key, value>(); 
            for ( int t = 0 ; t < size ; t++ ) {
                map.put((key) this.readObject(), (value) this.readObject());
            }
            return map;
        }
        
        /**
         * Rebuilds into a HashSet, so equal elements collapse to one.
         */
        @SuppressWarnings("unchecked")
        public <type> Set<type> readSet() throws IOException{
            if (! this.readBool() ) return null;
            int size = this.readInt32();
            Set<type> set = new HashSet<type>(); 
            for ( int t = 0 ; t < size ; t++ ) 
                set.add((type) this.readObject());
            return set;
        }
        
    }
    
    /**
     * Serializer for objects of a specific class.
     */
    public static abstract class ClassSerializer<type>{
        
        /**
         * Bridge from the untyped dispatch in writeToNio to the typed write. The generic cast is
         * erased, so no class check happens on this line.
         */
        public void writeToNio( Serializer serializer, NIOHelperWrite nio, Object instance )
                                                                                          throws IOException {
            // unchecked cast to the serializer's type
            this.write(serializer, nio, (type) instance);
        }
        
        /** 
         * Method writes the instance to an external store.
         * @param nio to write to
         * @param instance to write.
         */
        @SuppressWarnings("unchecked")
        abstract void write( Serializer serializer, NIOHelperWrite nio, type instance ) throws IOException;
        
        /** 
         * Read the instance from an external store and return it. 
         * @param nio to read from.
         */
        abstract type read( Serializer serializer, NIOHelperRead nio ) throws IOException;
        
        /**
         * Reads details into an existing instance.
         * @param instance to read the details into.
         * @param nio to be read from.
         */
        abstract void readDetails( Object instance, Serializer serializer, NIOHelperRead nio ) throws IOException;
    }
    
}
