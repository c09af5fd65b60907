/*
 * Reads and writes JavaBean-style properties by reflection, addressing them by name with dotted
 * paths and array indexes, and also builds sample-filled beans and serialized deep copies. A
 * mapper per class, built once and cached by class name, pairs each setX with a zero-argument getX
 * or isX to find read-write properties, and records getters without a setter as read-only. The
 * static getFieldValue, getFieldType, setFieldValue and hasField resolve a path by walking getters
 * through the cached mappers, and setFieldValue converts numbers to the setter's type.
 * fillBeanWithSamples feeds createSamplesObject's values into each read-write property, and a
 * per-thread set of the types being filled leaves back-links to those types null.
 */
package snap.bean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Property keys keep the capital letter after the prefix, so setName gives the key Name, and paths
 * passed to the static methods must use that spelling.
 */
public class ObjectMapper {
    private static Logger log = LoggerFactory.getLogger(ObjectMapper.class);
    /**
     * Keyed by the class's binary name; entries are never removed, so a class is normally scanned
     * once and its mapper then shared.
     */
    private static Map<String, ObjectMapper> mapperMap = new ConcurrentHashMap<String, ObjectMapper>();
    // the bean types being filled with samples on this thread; a link back to one of them stays null
    private static ThreadLocal<Set<Class<?>>> filling = ThreadLocal.withInitial(HashSet::new);

    /**
     * obj must be non-null because its runtime class supplies the key.
     */
    public static ObjectMapper getObjectMapper(Object obj) {
        ObjectMapper om = mapperMap.get(obj.getClass().getName());
        if (om == null) {
            om = new ObjectMapper(obj);
            mapperMap.put(obj.getClass().getName(), om);
        }
        return om;
    }

    private Set<String> fields;

    private Map<String, Method> getmap;
    private Map<String, Method> setmap;

    private ObjectMapper(Object o) {
        fields = new HashSet<String>();
        getmap = new HashMap<String, Method>();
        setmap = new HashMap<String, Method>();

        log.debug("Mapping Object " + o.getClass().getCanonicalName());

        List<Method> methods = new ArrayList<Method>();
        Class<?> c = o.getClass();

        // Collects the declared methods of the class and each superclass up to Object, non-public
        // ones included; interfaces are not walked.
        while (c != null) {
            methods.addAll(Arrays.asList(c.getDeclaredMethods()));
            c = c.getSuperclass();
        }

        for (Method m : methods) {
            String n = m.getName();

            // test for set.
            if (n.startsWith("set") && n.length() > 3
                    && n.substring(3, 4).toUpperCase()
                    .equals(n.substring(3, 4))) {
                // The name test above passes whenever upper-casing leaves the fourth character
                // unchanged, so digits and underscores pass as well as capitals; only one-argument
                // setters go on.
                Class<?>[] params = m.getParameterTypes();
                if (params.length == 1) {
                    // Swapping the leading s for g turns setName into getName; the alternative is
                    // isName.
                    String gn = "g" + n.substring(1);
                    String in = "is" + n.substring(3);

                    // The search stops at the first zero-argument match, so a property is recorded
                    // once even when both getName and isName exist.
                    for (Method mm : methods) {
                        if (mm.getName().equals(gn) || mm.getName().equals(in)) {
                            if (mm.getParameterTypes().length == 0) {
                                // found one
                                String p = n.substring(3);
                                getmap.put(p, mm);
                                setmap.put(p, m);
                                fields.add(p);

                                log.trace("Found param " + n + "(" + m.getName() + "," + mm.getName() + ")");
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Second pass: getters whose key was not paired with a setter become read-only entries in
        // getmap only; Object's getClass, for example, yields a read-only Class key.
        for (Method m : methods) {
            String n = m.getName();
            // test for get without a matching set.
            if ((n.startsWith("get") && n.length() > 3 && n.substring(3, 4).toUpperCase().equals(n.substring(3, 4)) && !fields.contains(n.substring(3))) || (n.startsWith("is") && n.length() > 2 && n.substring(2, 3).toUpperCase().equals(n.substring(2, 3)) && !fields.contains(n.substring(2)))) {
                // isActive gives the key Active, getTotal gives Total.
                String p = n.startsWith("get") ? n.substring(3) : n.substring(2);
                getmap.put(p, m);

                log.trace("Found get param " + n + "(" + m.getName() + ")");
            }
        }

    }

    /**
     * This and the next two accessors return the cached mapper's own collections, not copies, so
     * changes through them affect every later lookup for that class.
     */
    public Map<String, Method> getGetmap() {
        return getmap;
    }

    public Map<String, Method> getSetmap() {
        return setmap;
    }

    public Set<String> getFields() {
        return fields;
    }

    /**
     * Copies each property that is read-write on both objects when the destination getter's type
     * accepts the source getter's type: an Integer into a Number is copied, while a Long into an
     * Integer, or an int into an Integer, is skipped because the classes are not assignable.
     */
    public static void copyFields(Serializable source, Serializable destination) {
        ObjectMapper omSource = ObjectMapper.getObjectMapper(source);
        ObjectMapper omDestination = ObjectMapper
                .getObjectMapper(destination);
        Set<String> destFields = omDestination.getFields();

        for (String field : omSource.getFields()) {
            if (destFields.contains(field)) {
                if (ObjectMapper.getFieldType(field, destination).isAssignableFrom(ObjectMapper.getFieldType(field, source))) {
                    ObjectMapper
                            .setFieldValue(field, destination, ObjectMapper
                                    .getFieldValue(field, source));
                }
            }
        }
    }

    /**
     * Walks every segment but the last through getFieldValue, then checks the last against the
     * getter map, so read-only properties count; the last segment is matched as written, without
     * stripping an index suffix.
     */
    public static boolean hasField(String fieldName, Object o) {
        if (fieldName.indexOf(".") != -1) {
            // \Q.\E quotes the dot so split treats it literally rather than as the regex wildcard.
            String[] fields = fieldName.split("\\Q.\\E");
            for (int t = 0; t < fields.length - 1; t++) {
                o = getFieldValue(fields[t], o);
            }
            fieldName = fields[fields.length - 1];
        }

        ObjectMapper om = ObjectMapper.getObjectMapper(o);

        return om.getmap.containsKey(fieldName);
    }

    /**
     * Without an index the result is the getter's declared return type; with one it is the
     * component type of the array object actually returned, which can be narrower than the
     * declared type.
     */
    public static Class<?> getFieldType(String fieldName, Object o) {
        if (fieldName.indexOf(".") != -1) {
            String[] fields = fieldName.split("\\Q.\\E");
            for (int t = 0; t < fields.length - 1; t++) {
                o = getFieldValue(fields[t], o);
            }
            fieldName = fields[fields.length - 1];
        }

        int index = -1;

        if (fieldName.endsWith("]") && fieldName.indexOf("[") != -1) {
            // Items[12] gives index 12 and name Items; the text between the first [ and the final
            // ] must parse as an int, or NumberFormatException is thrown.
            index = Integer.parseInt(fieldName.substring(fieldName.indexOf("[") + 1, fieldName.length() - 1));
            fieldName = fieldName.substring(0, fieldName.indexOf("["));
        }

        ObjectMapper om = ObjectMapper.getObjectMapper(o);

        // A getter must exist for the name, since m is used without a null check.
        Method m = om.getmap.get(fieldName);
        if (index == -1) {
            return m.getReturnType();
        } else {
            // The index value only selects this branch; it is not used further, as all elements of
            // an array share one component type.
            Object arrayValue = getFieldValue(fieldName, o);

            if (!arrayValue.getClass().isArray()) {
                throw new IllegalArgumentException("Expected array type but non array type found.");
            }

            return arrayValue.getClass().getComponentType();
        }
    }

    /**
     * Walks all but the last segment through getters, then either calls the setter or stores into
     * an array element; numbers the setter's parameter cannot take are converted, so a Long 300
     * into a byte setter becomes (byte) 300 = 44 and a Double 3.7 into an int setter becomes 3.
     */
    public static void setFieldValue(String fieldName, Object o, Object value) {
        if (fieldName.indexOf(".") != -1) {
            String[] fields = fieldName.split("\\Q.\\E");
            for (int t = 0; t < fields.length - 1; t++) {
                o = getFieldValue(fields[t], o);
            }
            fieldName = fields[fields.length - 1];
        }

        int index = -1;
        String arrayField = null;

        if (fieldName.endsWith("]") && fieldName.indexOf("[") != -1) {
            index = Integer.parseInt(fieldName.substring(fieldName.indexOf("[") + 1, fieldName.length() - 1));
            arrayField = fieldName.substring(0, fieldName.indexOf("["));
        }

        try {
            if (index == -1) {
                ObjectMapper om = ObjectMapper.getObjectMapper(o);

                Method m = om.setmap.get(fieldName);

                if (m != null) {
                    Class<?> param = m.getParameterTypes()[0];

                    // A primitive parameter type never accepts a wrapper class here, so an Integer
                    // for an int setter also passes through conversion and comes out as an equal
                    // Integer; non-numeric parameters get the value unchanged, and null skips
                    // conversion.
                    if (value != null && !param.isAssignableFrom(value.getClass())) {
                        if (param == byte.class || param == Byte.class) {
                            value = (byte) getLongValue(value);
                        } else if (param == short.class || param == Short.class) {
                            value = (short) getLongValue(value);
                        } else if (param == int.class || param == Integer.class) {
                            value = (int) getLongValue(value);
                        } else if (param == long.class || param == Long.class) {
                            value = getLongValue(value);
                        } else if (param == float.class || param == Float.class) {
                            value = (float) getDoubleValue(value);
                        } else if (param == double.class || param == Double.class) {
                            value = getDoubleValue(value);
                        }
                    }


                    // A value that still does not fit, such as a String for a Date setter or null
                    // for a primitive, makes invoke throw IllegalArgumentException, which the
                    // catch below rewraps.
                    m.invoke(o, value);
                } else {
                    throw new RuntimeException(
                            "SNAP Exception can not find field '" + fieldName
                                    + "' on object '" + o.getClass().getName()
                                    + "'");
                }
            } else {
                // arrayField carries no index, so this is the getter's declared type; the
                // IllegalArgumentExceptions thrown next are also rewrapped by the catch below.
                Class<?> arrayValue = getFieldType(arrayField, o);

                if (arrayValue == null) {
                    throw new IllegalArgumentException("Can not set an item into a null array.");
                }

                if (!arrayValue.isArray()) {
                    throw new IllegalArgumentException("Expected array type but non array type found. Got " + arrayValue.getName());
                }

                Object fieldValue = getFieldValue(arrayField, o);

                // A null array, or an index at or past the end, stores nothing and raises nothing:
                // with length 3, Items[3] is ignored; Array.set unboxes into primitive arrays and
                // throws IllegalArgumentException on a mismatched value.
                if (fieldValue != null) {
                    int length = Array.getLength(fieldValue);
                    if (length > index) {
                        Array.set(fieldValue, index, value);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // Each of the three reflection failures is reported the same way, naming the field,
            // the object's class and the value's class, with the cause kept.
            throw new RuntimeException("SNAP Exception can not find field '" + fieldName + "' on object '" + o.getClass().getName() + "' with type '" + ((value == null) ? "null" : value.getClass().getCanonicalName()) + "'", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("SNAP Exception can not find field '" + fieldName + "' on object '" + o.getClass().getName() + "' with type '" + ((value == null) ? "null" : value.getClass().getCanonicalName()) + "'", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("SNAP Exception can not find field '" + fieldName + "' on object '" + o.getClass().getName() + "' with type '" + ((value == null) ? "null" : value.getClass().getCanonicalName()) + "'", e);
        }

    }

    /**
     * Handles boxed Long, Integer, Short, Byte, Double and Float only; fractions truncate toward
     * zero, so 2.9 gives 2 and -2.9 gives -2, and any other class, such as BigDecimal, throws.
     */
    private static long getLongValue(Object value) {
        if (value instanceof Long) {
            return ((Long) value);
        } else {
            if (value instanceof Integer) {
                return ((Integer) value).longValue();
            } else if (value instanceof Short) {
                return ((Short) value).longValue();
            } else if (value instanceof Byte) {
                return ((Byte) value).longValue();
            } else if (value instanceof Double) {
                return ((Double) value).longValue();
            } else if (value instanceof Float) {
                return ((Float) value).longValue();
            } else {
                throw new RuntimeException("Unable to get number for type '" + value.getClass().getName() + "'");
            }
        }
    }

    /**
     * Accepts the same boxed types as getLongValue; a Long above 2^53 can lose its low digits when
     * widened.
     */
    private static double getDoubleValue(Object value) {
        if (value instanceof Long) {
            return ((Long) value).doubleValue();
        } else {
            if (value instanceof Integer) {
                return ((Integer) value).doubleValue();
            } else if (value instanceof Short) {
                return ((Short) value).doubleValue();
            } else if (value instanceof Byte) {
                return ((Byte) value).doubleValue();
            } else if (value instanceof Double) {
                return ((Double) value);
            } else if (value instanceof Float) {
                return ((Float) value).doubleValue();
            } else {
                throw new RuntimeException("Unable to get number for type '" + value.getClass().getName() + "'");
            }
        }
    }


    /**
     * Unlike the other path methods, a dotted path recurses over every segment, each allowed its
     * own index: Orders[0].Total reads Orders, takes element 0 and reads Total from it.
     */
    public static Object getFieldValue(String fieldName, Object o) {
        if (fieldName.indexOf(".") != -1) {
            String[] fields = fieldName.split("\\Q.\\E");
            Object value = o;
            for (String nextField : fields) {
                value = getFieldValue(nextField, value);
            }
            return value;
        }

        int index = -1;

        if (fieldName.endsWith("]") && fieldName.indexOf("[") != -1) {
            index = Integer.parseInt(fieldName.substring(fieldName.indexOf("[") + 1, fieldName.length() - 1));
            fieldName = fieldName.substring(0, fieldName.indexOf("["));
        }


        ObjectMapper om = ObjectMapper.getObjectMapper(o);

        Method m = om.getmap.get(fieldName);
        if (m != null) {
            try {
                Object value = m.invoke(o);
                // An index at or past the length yields null instead of an error; a null or
                // non-array value throws IllegalArgumentException, which the catch below turns
                // into a RuntimeException.
                if (index != -1) {
                    if (value == null) {
                        throw new IllegalArgumentException("Can not set an item into a null array.");
                    }

                    if (!value.getClass().isArray()) {
                        throw new IllegalArgumentException("Expected array type but non array type found. Got " + value.getClass().getName());
                    }

                    int length = Array.getLength(value);
                    if (length > index) {
                        value = Array.get(value, index);
                    } else {
                        value = null;
                    }
                }
                return value;
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(
                        "SNAP Exception can not find field'" + fieldName
                                + "' on object '" + o.getClass().getName() + "'",
                        e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(
                        "SNAP Exception can not find field'" + fieldName
                                + "' on object '" + o.getClass().getName() + "'",
                        e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(
                        "SNAP Exception can not find field'" + fieldName
                                + "' on object '" + o.getClass().getName() + "'",
                        e);
            }
        }
        // Reached when no getter matches the name, including a property that has only a setter.
        throw new RuntimeException("SNAP Exception can not find field '"
                + fieldName + "' on object '" + o.getClass().getName() + "'");
    }

    /**
     * Deep-copies by writing source with Java serialization into memory and reading it back, so
     * every reachable object must be serializable or an IOException is thrown; the result is cast
     * unchecked to the caller's T.
     */
    public static <T extends Serializable> T serializeClone(
            Serializable source) throws IOException {
        T clone = null;

        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        ObjectOutputStream objout = new ObjectOutputStream(buf);
        objout.writeObject(source);
        objout.close();

        ByteArrayInputStream bufin = new ByteArrayInputStream(buf
                .toByteArray());
        ObjectInputStream objin = new ObjectInputStream(bufin);

        try {
            // A ClassNotFoundException is only logged, leaving the null clone as the return value.
            clone = (T) objin.readObject();
        } catch (ClassNotFoundException e) {
            log.error(e.getMessage(), e);
        }
        objin.close();

        return clone;
    }

    /**
     * Counters for a single fill: each use post-increments, so the first int-like property gets 0
     * and the next 1, while doubles run 1.5, 2.5, 3.5; int, short and byte share i, and one Date
     * instance goes to every Date property.
     */
    private static class SampleValues {
        int i = 0;
        long l = 0;
        double d = 1.5;
        float f = 1.5f;
        Date date = new Date();
        String string = "...";
        String email = "sample@mail.example";
    }

    /**
     * Chooses a sample by exact type; boxed Short, Byte and Character are not listed and fall
     * through to the bean branch, whose instantiation fails without a no-argument constructor, so
     * the value stays null.
     */
    private static Object createSamplesObject(SampleValues sampleValues, String field, Class<?> fieldType) {
        Object value = null;

        if (fieldType.isPrimitive()) {

            if (fieldType == int.class) {
                value = sampleValues.i++;
            } else if (fieldType == short.class) {
                value = (short) sampleValues.i++;
            } else if (fieldType == byte.class) {
                value = (byte) sampleValues.i++;
            } else if (fieldType == char.class) {
                value = 'a';
            } else if (fieldType == long.class) {
                value = sampleValues.l++;
            } else if (fieldType == float.class) {
                value = sampleValues.f++;
            } else if (fieldType == double.class) {
                value = sampleValues.d++;
            } else if (fieldType == boolean.class) {
                value = true;
            }

        } else {
            if (fieldType == Integer.class) {
                value = sampleValues.i++;
            } else if (fieldType == Long.class) {
                value = sampleValues.l++;
            } else if (fieldType == Float.class) {
                value = sampleValues.f++;
            } else if (fieldType == Double.class) {
                value = sampleValues.d++;
            } else if (fieldType == Date.class) {
                value = sampleValues.date;
            } else if (fieldType == Boolean.class) {
                value = true;
            } else if (fieldType == String.class) {
                // Any field whose name contains email in any case, such as WorkEmail, gets the
                // email sample.
                if (field.toLowerCase().indexOf("email") != -1) {
                    value = sampleValues.email;
                } else {
                    value = sampleValues.string;
                }
            } else if (fieldType == BigDecimal.class) {
                value = new BigDecimal("1.1");
            } else if (fieldType == BigInteger.class) {
                value = new BigInteger("1");
            } else if (fieldType.isEnum()) {
                // Takes the first declared constant.
                value = Arrays.asList(fieldType.getEnumConstants()).get(0);
            } else if (fieldType.isArray()) {
                // A one-element array whose element is built by recursion with the same counters,
                // so an int[] gets the next value of i.
                Object o = Array.newInstance(fieldType.getComponentType(), 1);
                value = o;
                try {
                    Object arrayItem = createSamplesObject(sampleValues, field, fieldType.getComponentType());
                    Array.set(o, 0, arrayItem);
                } catch (Exception e) {
                    log.error("Unable to fill bean sample.", e);
                }
            } else if (List.class.isAssignableFrom(fieldType)) {
                // Collections are left empty.
                value = new ArrayList();
            } else if (Map.class.isAssignableFrom(fieldType)) {
                value = new HashMap();
            } else if (Set.class.isAssignableFrom(fieldType)) {
                value = new HashSet();
            } else if (!filling.get().contains(fieldType)) {
                // Any other type is treated as a bean: created with its no-argument constructor
                // and filled with fresh counters, unless this thread is already filling that type,
                // so a Node whose Parent is a Node gets Parent null; failures are logged and leave
                // null.
                try {
                    value = fillBeanWithSamples(fieldType.newInstance());
                } catch (Exception e) {
                    log.error("Unable to fill bean sample.", e);
                }
            }
        }
        return value;
    }

    /**
     * Sets every read-write property to a sample and returns the same bean, leaving read-only
     * properties alone.
     */
    public static Object fillBeanWithSamples(Object bean) {
        SampleValues sampleValues = new SampleValues();

        ObjectMapper om = ObjectMapper.getObjectMapper(bean);

        // Marks the class as being filled so nested fills skip it; the finally removes the mark
        // even when a setter throws, so later fills on the thread still reach this type.
        filling.get().add(bean.getClass());
        try {
            for (String field : om.getFields()) {
                // The type comes from the getter, and setFieldValue converts the numeric sample to
                // the setter's type.
                Class<?> fieldType = ObjectMapper.getFieldType(field, bean);

                Object value = createSamplesObject(sampleValues, field, fieldType);

                ObjectMapper.setFieldValue(field, bean, value);
            }
        } finally {
            filling.get().remove(bean.getClass());
        }

        return bean;
    }

}
