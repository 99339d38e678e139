/*
 * Stores string values under paths of keys, as nested HashMaps in which each node can hold its own
 * value under a private sentinel key beside its child maps. Keys are converted to strings first,
 * so 1 and "1" address the same entry. put creates missing levels, and get returns null at the
 * first missing level. delete removes a value and prunes only the last node if it becomes empty.
 * getIndexStructure lists recursively each key path that holds a value.
 */
package de.dalredor.EVAClient.module.awsst.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

public class MultiMap
{

    /**
     * Equal only to itself, so it never collides with a string key. put("x", "a", "b") stores
     * {a={b={VALUE_KEY=x}}}.
     */
    private static final Object VALUE_KEY = new Object();
    private final HashMap<Object, Object> mapping = new HashMap<>();

    @SuppressWarnings("unchecked")
    public void put(final Object value, final Object... indices)
    {
        String[] objIndices = ArrayUtils.toStringArray(indices);
        HashMap<Object, Object> map = this.mapping;
        for (int i = 0; i < objIndices.length; i++) {
            Object subMapObj = map.get(objIndices[i]);
            HashMap<Object, Object> subMap;
            if (subMapObj != null) {
                subMap = (HashMap<Object, Object>) subMapObj;
            } else {
                subMap = new HashMap<>();
                map.put(objIndices[i], subMap);
            }

            if (i == objIndices.length - 1) {
                subMap.put(VALUE_KEY, value.toString());
            }

            map = subMap;
        }
    }

    @SuppressWarnings("unchecked")
    public String get(final Object... indices)
    {
        String[] objIndices = ArrayUtils.toStringArray(indices);
        HashMap<Object, Object> map = this.mapping;
        for (int i = 0; i < objIndices.length; i++) {
            Object subMapObj = map.get(objIndices[i]);
            if (subMapObj == null) {
                return null;
            }
            HashMap<Object, Object> subMap = (HashMap<Object, Object>) subMapObj;
            if (i == objIndices.length - 1) {
                return (String) subMap.get(VALUE_KEY);
            }

            map = subMap;
        }

        return null;
    }

    public String getOrDefault(final String defaultValue, final Object... indices)
    {
        String value = this.get(indices);
        return value != null ? value : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public void delete(final Object... indices)
    {
        String[] objIndices = ArrayUtils.toStringArray(indices);
        HashMap<Object, Object> map = this.mapping;
        for (int i = 0; i < objIndices.length; i++) {
            if (!map.containsKey(objIndices[i])) {
                return;
            }
            Object subMapObj = map.get(objIndices[i]);
            if (subMapObj == null) {
                return;
            }
            HashMap<Object, Object> subMap = (HashMap<Object, Object>) subMapObj;
            if (i == objIndices.length - 1) {
                subMap.remove(VALUE_KEY);
                if (subMap.isEmpty()) {
                    map.remove(objIndices[i]);
                }
            } else {
                map = subMap;
            }
        }
    }

    public void put(final Object value, final String... indices)
    {
        // The cast selects the Object-varargs overload instead of calling this method again.
        this.put(value, (Object[]) indices);
    }

    public String get(final String... indices)
    {
        return this.get((Object[]) indices);
    }

    public String getOrDefault(final String defaultValue, final String... indices)
    {
        return this.getOrDefault(defaultValue, (Object[]) indices);
    }

    public void delete(final String... indices)
    {
        this.delete((Object[]) indices);
    }

    /**
     * Row order follows HashMap iteration and is not sorted. Empty intermediate nodes produce no
     * row.
     */
    public String[][] getIndexStructure()
    {
        LinkedList<LinkedList<Object>> generalIndices = new LinkedList<>();
        this.detectIndicesRecursively(this.mapping, generalIndices, new LinkedList<>());
        String[][] indices = new String[generalIndices.size()][];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = generalIndices.get(i).stream().map(Object::toString).collect(Collectors.toList()).toArray(new String[0]);
        }

        return indices;
    }

    @SuppressWarnings("unchecked")
    private void detectIndicesRecursively(final HashMap<Object, Object> map, final LinkedList<LinkedList<Object>> generalIndices, final LinkedList<Object> indices)
    {
        for (Map.Entry<Object, Object> entry: map.entrySet()) {
            if (entry.getKey().equals(VALUE_KEY)) {
                generalIndices.add(indices);
            } else {
                // Each branch gets its own copy of the path, so keys from sibling branches don't
                // build up in one shared list.
                LinkedList<Object> currectIndices = (LinkedList<Object>)indices.clone();
                currectIndices.add(entry.getKey());
                this.detectIndicesRecursively((HashMap<Object, Object>) entry.getValue(), generalIndices, currectIndices);
            }
        }
    }

    public boolean isInitialized(final Object... indices)
    {
        return this.get(indices) != null;
    }

    public void clear()
    {
        this.mapping.clear();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        String[][] indexStructure = this.getIndexStructure();
        for (String[] indices: indexStructure) {
            // Multi-line values are collapsed: "x\n  y" becomes "x / y", giving a line like [a, b]
            // = "x / y".
            String value = this.getOrDefault("", (Object[]) indices).replaceAll("\\s*\r?\n\\s*", " / ");
            sb.append(Arrays.toString(indices)).append(" = \"").append(value).append("\"\n");
        }

        return sb.toString().trim();
    }

}
