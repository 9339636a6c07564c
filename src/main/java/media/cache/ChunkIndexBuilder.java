/*
 * Collects chunk indexes in a linked map keyed by each index's first start time and concatenates
 * them into one ChunkIndex. The same map can also take validated string-keyed values and be
 * wrapped in a work Data snapshot. The constructor picks the map's ordering, and that ordering
 * decides the order in which buildIndex joins the indexes. buildIndex expects every map value to
 * be a ChunkIndex, since it casts each one.
 */
package media.cache;

import androidx.work.Data;
import androidx.work.Logger;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ChunkIndexBuilder {
    /**
     * Iteration follows insertion order, except in mode 1, where reading an entry moves it to the
     * end.
     */
    public final LinkedHashMap entries;

    public final void addIndex(final ChunkIndex index) {
        // Empty indexes are skipped, and for a repeated first start time the earlier index is
        // kept; a later one with the same start is dropped even if its other arrays differ.
        if (index.timesUs.length > 0) {
            if (!this.entries.containsKey(index.timesUs[0])) {
                this.entries.put(index.timesUs[0], index);
            }
        }
    }

    public final Data snapshot() {
        // The map is handed to Data as it is and the encoded bytes are dropped, so any failure
        // while encoding surfaces here as an exception before the snapshot is returned.
        final Data snapshotData = new Data((Map)this.entries);
        DataEncoder.encode(snapshotData);
        return snapshotData;
    }
    // Concatenates all collected indexes, in insertion order, into one.
    public final ChunkIndex buildIndex() {
        // Four parallel lists gather each index's arrays in map iteration order, so chunk i of the
        // result keeps its size, offset, duration and start together.
        final ArrayList<int[]> arrayList = new ArrayList<>();
        final ArrayList<long[]> arrayList2 = new ArrayList<>();
        final ArrayList<long[]> arrayList3 = new ArrayList<>();
        final ArrayList<long[]> list = new ArrayList<>();
        for (final ChunkIndex chunkIndex : (Collection<ChunkIndex>)this.entries.values()) {
            arrayList.add(chunkIndex.sizes);
            arrayList2.add(chunkIndex.offsets);
            arrayList3.add(chunkIndex.durationsUs);
            list.add(chunkIndex.timesUs);
        }
        final int[][] array = (int[][])arrayList.toArray(new int[arrayList.size()][]);
        // The count is summed as a long so an overflowing total is caught before any array is
        // sized; sizes [10, 20] and [30] give 3 and the joined array [10, 20, 30].
        long totalSize = 0;
        for (int i = 0; i < array.length; ++i) {
            totalSize += array[i].length;
        }
        final int value = (int)totalSize;
        // Fails with IllegalArgumentException when the sum does not survive the int cast.
        Assertions.checkFormattedArgument(totalSize == value, "the total number of elements (%s) in the arrays must fit in an int", totalSize);
        final int[] array2 = new int[value];
        int n2 = 0;
        for (final int[] src : array) {
            System.arraycopy(src, 0, array2, n2, src.length);
            n2 += src.length;
        }
        // The long arrays are joined in the same order and are not adjusted, so offsets and times
        // keep the values they had in each source index.
        return new ChunkIndex(array2, LongArrays.concat((long[][])arrayList2.toArray(new long[arrayList2.size()][])), LongArrays.concat((long[][])arrayList3.toArray(new long[arrayList3.size()][])), LongArrays.concat((long[][])list.toArray(new long[list.size()][])));
    }

    // Stores the values, boxing primitive arrays; any other unsupported type is rejected.
    public final void putValidated(HashMap map) {
        // A null map fails this check before any entry is stored.
        KotlinChecks.checkParameterNotNull(map, "values");
        // Entries are stored as they are validated, so an invalid value throws after the entries
        // before it, in HashMap iteration order, are already in the map.
        for (final Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            // Keys must be non-null, and the cast also requires each key to be a String.
            KotlinChecks.checkParameterNotNull(key, "key");
            // Null values skip the type checks and are stored as null.
            if (value == null) {
            } else {
                KClass type = KotlinClasses.get(value.getClass());
                // Scalars of the listed primitive kinds, strings and boxed arrays are accepted
                // unchanged.
                boolean isValidType = type.equals(KotlinClasses.get(Boolean.TYPE)) ||
                type.equals(KotlinClasses.get(Byte.TYPE)) ||
                type.equals(KotlinClasses.get(Integer.TYPE)) ||
                type.equals(KotlinClasses.get(Long.TYPE)) ||
                type.equals(KotlinClasses.get(Float.TYPE)) ||
                type.equals(KotlinClasses.get(Double.TYPE)) ||
                type.equals(KotlinClasses.get(String.class)) ||
                type.equals(KotlinClasses.get(Boolean[].class)) ||
                type.equals(KotlinClasses.get(Byte[].class)) ||
                type.equals(KotlinClasses.get(Integer[].class)) ||
                type.equals(KotlinClasses.get(Long[].class)) ||
                type.equals(KotlinClasses.get(Float[].class)) ||
                type.equals(KotlinClasses.get(Double[].class)) ||
                type.equals(KotlinClasses.get(String[].class));

                if (!isValidType) {
                    // Primitive arrays are copied element by element into the matching wrapper
                    // array, so int[] {1, 2} is stored as Integer[] {1, 2} and the source array is
                    // not kept.
                    if (type.equals(KotlinClasses.get(boolean[].class))) {
                        String methodName = DataTag.TAG;
                        boolean[] array = (boolean[]) value;
                        int size = array.length;
                        Boolean[] boxedArray = new Boolean[size];
                        for (int i = 0; i < size; i++) {
                            boxedArray[i] = array[i];
                        }
                        value = boxedArray;
                    } else if (type.equals(KotlinClasses.get(byte[].class))) {
                        String methodName = DataTag.TAG;
                        byte[] array = (byte[]) value;
                        int size = array.length;
                        Byte[] boxedArray = new Byte[size];
                        for (int i = 0; i < size; i++) {
                            boxedArray[i] = array[i];
                        }
                        value = boxedArray;
                    } else if (type.equals(KotlinClasses.get(int[].class))) {
                        String methodName = DataTag.TAG;
                        int[] array = (int[]) value;
                        int size = array.length;
                        Integer[] boxedArray = new Integer[size];
                        for (int i = 0; i < size; i++) {
                            boxedArray[i] = array[i];
                        }
                        value = boxedArray;
                    } else if (type.equals(KotlinClasses.get(long[].class))) {
                        String methodName = DataTag.TAG;
                        long[] array = (long[]) value;
                        int size = array.length;
                        Long[] boxedArray = new Long[size];
                        for (int i = 0; i < size; i++) {
                            boxedArray[i] = array[i];
                        }
                        value = boxedArray;
                    } else if (type.equals(KotlinClasses.get(float[].class))) {
                        String methodName = DataTag.TAG;
                        float[] array = (float[]) value;
                        int size = array.length;
                        Float[] boxedArray = new Float[size];
                        for (int i = 0; i < size; i++) {
                            boxedArray[i] = array[i];
                        }
                        value = boxedArray;
                    } else if (type.equals(KotlinClasses.get(double[].class))) {
                        String methodName = DataTag.TAG;
                        double[] array = (double[]) value;
                        int size = array.length;
                        Double[] boxedArray = new Double[size];
                        for (int i = 0; i < size; i++) {
                            boxedArray[i] = array[i];
                        }
                        value = boxedArray;
                    } else {
                        // Any other class, such as a List or a nested map, ends the loop with this
                        // exception.
                        throw new IllegalArgumentException("Key " + key + " has invalid type " + type);
                    }
                }
            }
            entries.put(key, value);
        }
    }

    /**
     * Mode 1 makes the map access-ordered; any other value, including 2, gives an
     * insertion-ordered map.
     */
    public ChunkIndexBuilder(final int n) {
        switch (n) {
            default:
                this.entries = new LinkedHashMap();
                return;
            case 1:
                // Initial capacity 0 and load factor 0.75 only size the table; the true flag
                // selects access order.
                this.entries = new LinkedHashMap(0, 0.75f, true);
                return;
            case 2:
                this.entries = new LinkedHashMap();
        }
    }

    // Small adapters: each forwards to the real library call that the code above was built from.

    // Guava Preconditions.checkArgument with a long message argument.
    private static final class Assertions {
        /**
         * Passes the long as the template's single %s argument.
         */
        static void checkFormattedArgument(final boolean expression, final String template, final long arg) {
            Preconditions.checkArgument(expression, template, arg);
        }
    }

    // androidx.work Data's internal serialization.
    private static final class DataEncoder {
        static byte[] encode(final Data data) {
            return Data.toByteArrayInternal(data);
        }
    }

    // Guava Longs.concat.
    private static final class LongArrays {
        static long[] concat(final long[]... arrays) {
            return Longs.concat(arrays);
        }
    }

    // Kotlin's parameter null check.
    private static final class KotlinChecks {
        static void checkParameterNotNull(final Object value, final String name) {
            Intrinsics.checkNotNullParameter(value, name);
        }
    }

    // The Kotlin class lookup that Data.Builder.putAll compares against.
    private static final class KotlinClasses {
        static KClass get(final Class type) {
            return Reflection.getOrCreateKotlinClass(type);
        }
    }

    // The log tag of androidx.work.Data.
    private static final class DataTag {
        /**
         * Computed once, when DataTag is first loaded, which happens on the first primitive-array
         * conversion.
         */
        static final String TAG = Logger.tagWithPrefix("Data");
    }
}
