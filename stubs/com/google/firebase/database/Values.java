// Stand-in for the Firebase Realtime Database SDK (not served by any registry): how values are
// stored in the in-process tree and read back.
//
// Stored form of a node: null (no data), a String, Long, Double or Boolean leaf, or a Map of
// child key -> stored node that is never empty (a TreeMap in key order inside the tree; a query
// result is a LinkedHashMap in query order). A Java List is stored as a node whose children are
// keyed "0", "1", ...; such a node reads back as a List.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Values {

    /** Keys that are 32-bit integers come first, in numeric order, then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asIndex(a);
            Integer ib = asIndex(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private Values() {
    }

    static TreeMap<String, Object> newMap() {
        return new TreeMap<>(KEY_ORDER);
    }

    /** The key as an int when it is written as a plain 32-bit integer ("0", "12", "-3"), else null. */
    static Integer asIndex(String key) {
        if (key.isEmpty() || key.length() > 11) {
            return null;
        }
        int start = key.charAt(0) == '-' ? 1 : 0;
        if (start == key.length() || (key.charAt(start) == '0' && key.length() > start + 1)
                || (start == 1 && key.equals("-0"))) {
            return null;
        }
        for (int i = start; i < key.length(); i++) {
            if (key.charAt(i) < '0' || key.charAt(i) > '9') {
                return null;
            }
        }
        long value = Long.parseLong(key);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            return null;
        }
        return (int) value;
    }

    // ---- writing -------------------------------------------------------------------------------

    /** Turns a caller's value into a fresh stored node (null when it holds no data). */
    static Object normalize(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Number) {
            return normalizeNumber((Number) value);
        }
        TreeMap<String, Object> map = newMap();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putIfPresent(map, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object element : (Collection<?>) value) {
                putIfPresent(map, String.valueOf(index), element);
                index++;
            }
        } else {
            for (Field field : value.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    putIfPresent(map, field.getName(), field.get(value));
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException("Cannot read field " + field, e);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        Object node = normalize(value);
        if (node != null) {
            map.put(key, node);
        }
    }

    private static Object normalizeNumber(Number number) {
        if (number instanceof Long || number instanceof Integer || number instanceof Short
                || number instanceof Byte) {
            return number.longValue();
        }
        double d = number.doubleValue();
        if (d == Math.rint(d) && Math.abs(d) < 9.0e18) {
            return (long) d;
        }
        return d;
    }

    /** A deep copy of a stored node, keeping the map's own iteration order. */
    static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> source = (Map<?, ?>) node;
        Map<String, Object> result = source instanceof TreeMap
                ? newMap() : new LinkedHashMap<String, Object>();
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            result.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return result;
    }

    // ---- reading -------------------------------------------------------------------------------

    /** The plain Java form of a stored node: a leaf, a List or a Map, all freshly built. */
    static Object toExternal(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        if (looksLikeList(map)) {
            List<Object> list = new ArrayList<>();
            for (Object element : byIndex(map)) {
                list.add(toExternal(element));
            }
            return list;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put((String) entry.getKey(), toExternal(entry.getValue()));
        }
        return result;
    }

    /** The children of a list-like node by index, with null in the gaps. */
    private static List<Object> byIndex(Map<?, ?> map) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            int index = asIndex((String) entry.getKey());
            while (list.size() <= index) {
                list.add(null);
            }
            list.set(index, entry.getValue());
        }
        return list;
    }

    /**
     * A node reads back as a List when all its keys are indexes 0, 1, ... and at least half of the
     * slots up to the highest one are filled (gaps read as null).
     */
    private static boolean looksLikeList(Map<?, ?> map) {
        int max = -1;
        for (Object key : map.keySet()) {
            Integer index = asIndex((String) key);
            if (index == null || index < 0) {
                return false;
            }
            max = Math.max(max, index);
        }
        return max < 2 * map.size();
    }

    /** Converts a stored node (not null) into the given type. */
    static Object convert(Object node, Type type) {
        Class<?> raw = rawClass(type);
        if (raw == Object.class) {
            return toExternal(node);
        }
        if (raw == String.class) {
            return expect(node, String.class, raw);
        }
        if (raw == Boolean.class || raw == boolean.class) {
            return expect(node, Boolean.class, raw);
        }
        if (raw == Long.class || raw == long.class) {
            return expect(node, Long.class, raw);
        }
        if (raw == Integer.class || raw == int.class) {
            long value = expect(node, Long.class, raw);
            if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
                throw failure(node, raw);
            }
            return (int) value;
        }
        if (raw == Double.class || raw == double.class) {
            return expect(node, Number.class, raw).doubleValue();
        }
        if (raw == Float.class || raw == float.class) {
            return expect(node, Number.class, raw).floatValue();
        }
        if (raw.isEnum()) {
            return enumValue(raw, expect(node, String.class, raw));
        }
        if (Map.class.isAssignableFrom(raw)) {
            return toMap(expect(node, Map.class, raw), raw, typeArgument(type, 1));
        }
        if (Collection.class.isAssignableFrom(raw)) {
            return toCollection(expect(node, Map.class, raw), raw, typeArgument(type, 0));
        }
        return toObject(expect(node, Map.class, raw), raw);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> raw, String name) {
        return Enum.valueOf((Class) raw, name);
    }

    private static <T> T expect(Object node, Class<T> stored, Class<?> target) {
        if (!stored.isInstance(node)) {
            throw failure(node, target);
        }
        return stored.cast(node);
    }

    private static IllegalArgumentException failure(Object node, Class<?> target) {
        return new IllegalArgumentException("Failed to convert a value of type "
                + (node instanceof Map ? "Map" : node.getClass().getName()) + " to " + target.getName());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(Map<?, ?> node, Class<?> raw, Type valueType) {
        Map<String, Object> result;
        if (raw.isAssignableFrom(LinkedHashMap.class)) {
            result = new LinkedHashMap<>();
        } else {
            result = (Map<String, Object>) instantiate(raw);
        }
        for (Map.Entry<?, ?> entry : node.entrySet()) {
            result.put((String) entry.getKey(), convert(entry.getValue(), valueType));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Collection<Object> toCollection(Map<?, ?> node, Class<?> raw, Type elementType) {
        if (!looksLikeList(node)) {
            throw new IllegalArgumentException("Expected a list while converting to " + raw.getName());
        }
        List<Object> elements = new ArrayList<>();
        for (Object element : byIndex(node)) {
            elements.add(element == null ? null : convert(element, elementType));
        }
        if (raw.isAssignableFrom(ArrayList.class)) {
            return new ArrayList<>(elements);
        }
        Collection<Object> result = (Collection<Object>) instantiate(raw);
        result.addAll(elements);
        return result;
    }

    /** Fills a new object's public non-static, non-final fields from the node's children. */
    private static Object toObject(Map<?, ?> node, Class<?> raw) {
        Object result = instantiate(raw);
        for (Field field : raw.getFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                continue;
            }
            Object child = node.get(field.getName());
            if (child == null) {
                continue;
            }
            try {
                field.set(result, convert(child, field.getGenericType()));
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Cannot set field " + field, e);
            }
        }
        return result;
    }

    private static Object instantiate(Class<?> raw) {
        try {
            Constructor<?> constructor = raw.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(
                    "Class " + raw.getName() + " does not define a no-argument constructor");
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create an instance of " + raw.getName(), e);
        }
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        // Wildcards and type variables: read as plain Java values.
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) {
                return arguments[index];
            }
        }
        return Object.class;
    }

    // ---- ordering ------------------------------------------------------------------------------

    /** Order of child values for orderByChild: null, false, true, numbers, strings, then nodes. */
    static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return rankA < rankB ? -1 : 1;
        }
        switch (rankA) {
            case 3:
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 4:
                return ((String) a).compareTo((String) b);
            default:
                return 0;
        }
    }

    static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        if (value instanceof String) {
            return 4;
        }
        return 5;
    }
}
