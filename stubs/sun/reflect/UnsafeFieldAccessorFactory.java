/*
 * Stand-in for the JDK 6-8 internal class sun.reflect.UnsafeFieldAccessorFactory, which the Java 17
 * host lacks: field accessors that read and write through sun.misc.Unsafe, so final and static
 * fields and fields of JDK classes are reached too. Patched into jdk.unsupported (see README).
 */
package sun.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import sun.misc.Unsafe;

class UnsafeFieldAccessorFactory {
    private static final Unsafe unsafe;
    static {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            unsafe = (Unsafe) f.get(null);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The override argument is ignored, so final fields stay writable here; the JDK 8 factory uses
     * it to return accessors whose setters throw IllegalAccessException on final fields.
     */
    static FieldAccessor newFieldAccessor(Field field, boolean override) {
        return new UnsafeFieldAccessor(field);
    }

    private static class UnsafeFieldAccessor implements FieldAccessor {
        private final Class<?> type;
        private final Object staticBase;
        private final long offset;

        UnsafeFieldAccessor(Field field) {
            type = field.getType();
            if (Modifier.isStatic(field.getModifiers())) {
                unsafe.ensureClassInitialized(field.getDeclaringClass());
                staticBase = unsafe.staticFieldBase(field);
                offset = unsafe.staticFieldOffset(field);
            } else {
                staticBase = null;
                offset = unsafe.objectFieldOffset(field);
            }
        }

        private Object base(Object obj) {
            if (staticBase != null) {
                return staticBase;
            }
            // Unlike the JDK 8 accessors, this stub does not check that obj is an instance of the
            // declaring class, so no IllegalArgumentException comes for the wrong kind of object.
            if (obj == null) {
                throw new NullPointerException();
            }
            return obj;
        }

        public Object get(Object obj) {
            Object b = base(obj);
            if (type == boolean.class) return unsafe.getBoolean(b, offset);
            if (type == byte.class) return unsafe.getByte(b, offset);
            if (type == char.class) return unsafe.getChar(b, offset);
            if (type == short.class) return unsafe.getShort(b, offset);
            if (type == int.class) return unsafe.getInt(b, offset);
            if (type == long.class) return unsafe.getLong(b, offset);
            if (type == float.class) return unsafe.getFloat(b, offset);
            if (type == double.class) return unsafe.getDouble(b, offset);
            return unsafe.getObject(b, offset);
        }

        public void set(Object obj, Object value) {
            Object b = base(obj);
            if (type == boolean.class) unsafe.putBoolean(b, offset, (Boolean) value);
            else if (type == byte.class) unsafe.putByte(b, offset, (Byte) value);
            else if (type == char.class) unsafe.putChar(b, offset, (Character) value);
            else if (type == short.class) unsafe.putShort(b, offset, (Short) value);
            else if (type == int.class) unsafe.putInt(b, offset, (Integer) value);
            else if (type == long.class) unsafe.putLong(b, offset, (Long) value);
            else if (type == float.class) unsafe.putFloat(b, offset, (Float) value);
            else if (type == double.class) unsafe.putDouble(b, offset, (Double) value);
            else if (value != null && !type.isInstance(value)) throw new IllegalArgumentException(value.getClass().getName());
            else unsafe.putObject(b, offset, value);
        }

        /**
         * Unlike the JDK 8 accessors there is no widening: getLong on an int field, or setInt on a
         * long field, ends in a ClassCastException from the cast.
         */
        public boolean getBoolean(Object obj) { return (Boolean) get(obj); }
        public byte getByte(Object obj) { return (Byte) get(obj); }
        public char getChar(Object obj) { return (Character) get(obj); }
        public short getShort(Object obj) { return (Short) get(obj); }
        public int getInt(Object obj) { return (Integer) get(obj); }
        public long getLong(Object obj) { return (Long) get(obj); }
        public float getFloat(Object obj) { return (Float) get(obj); }
        public double getDouble(Object obj) { return (Double) get(obj); }
        public void setBoolean(Object obj, boolean z) { set(obj, z); }
        public void setByte(Object obj, byte b) { set(obj, b); }
        public void setChar(Object obj, char c) { set(obj, c); }
        public void setShort(Object obj, short s) { set(obj, s); }
        public void setInt(Object obj, int i) { set(obj, i); }
        public void setLong(Object obj, long l) { set(obj, l); }
        public void setFloat(Object obj, float f) { set(obj, f); }
        public void setDouble(Object obj, double d) { set(obj, d); }
    }
}
