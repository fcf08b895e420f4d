/*
 * Provides a reflective FieldAccessor that routes reads and writes of Reload$Marker objects
 * through static accessor methods whose names come from FieldUtil.generateAccessorName. Each
 * accessor takes the object, the value for writes, and the declaring class. Objects that are not
 * markers, and any failed lookup or call, fall back to UnsafeAccessField on the object itself or
 * on its current version. The typed getters unbox the result of get. The typed setters pass the
 * primitive TYPE so that the matching accessor overload is chosen.
 */
package org.netbeans.reload;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.netbeans.reload.instrument.FieldUtil;
import org.netbeans.reload.util.Stack;

import sun.reflect.FieldAccessor;

public class ReloadSafeFieldAccessorFactory {
    /**
     * The override flag is ignored, so every field gets the same kind of accessor.
     */
    public static sun.reflect.FieldAccessor newFieldAccessor(Field field, boolean override) {
        return new ReloadSafeFieldAccessor(field);
    }
    
    static class ReloadSafeFieldAccessor implements FieldAccessor {
        private Field field;
        
        public ReloadSafeFieldAccessor(Field field) {
            this.field = field;
        }
        
        /**
         * A null parameter selects the getter signature (Object, Class), and any other value
         * selects the setter signature (Object, parameter, Class). The declaring class is tried
         * first. On a miss, the object's class and its superclasses are pushed up to, but not
         * including, fieldClass, then popped nearest-to-fieldClass first. Example: C extends B
         * extends A, with the field declared in A: C and B are pushed, then B is tried before C.
         */
        private Method getMethod(Object obj, Class<?> parameter) throws IllegalArgumentException {
            String methodName = FieldUtil.generateAccessorName(field.getName(), parameter == null);
            Class fieldClass = field.getDeclaringClass();
            
            try {
                if (parameter == null) {
                    return fieldClass.getDeclaredMethod(methodName, Object.class, Class.class);
                } else {
                    return fieldClass.getDeclaredMethod(methodName, Object.class, parameter, Class.class);
                }
            } catch (NoSuchMethodException e) {
                // continue whith the reflaction of object's class hierarchy and look from there the accessor
                Stack<Class<?>> stack = new Stack<Class<?>>();
                Class c = obj.getClass();
                do {
                    stack.push(c);
                    c = c.getSuperclass();
                } while (c != null && c != fieldClass);
                
                while (!stack.isEmpty()) {
                    try {
                        Class<?> clazz = stack.pop();
                        if (parameter == null) {
                            return clazz.getDeclaredMethod(methodName, Object.class, Class.class);
                        } else {
                            return clazz.getDeclaredMethod(methodName, Object.class, parameter, Class.class);
                        }
                    } catch (NoSuchMethodException e2) {
                        // no-op
                    }
                }
                
                // Wraps the first lookup miss once no class in the hierarchy declares the
                // accessor.
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public Object get(Object obj) throws IllegalArgumentException {
            if (!(obj instanceof Reload$Marker)) {
                return UnsafeAccessField.getFieldValue(field, obj);
            }
            try {
                Method m = getMethod(obj, null);
                m.setAccessible(true);
                // The receiver is null, so the accessor must be static. Any failure here,
                // including a missing accessor, lands in the fallback below.
                return m.invoke(null, obj, field.getDeclaringClass());
            } catch (Exception e) {
                // Reads the field directly from the object's current version instead.
                return UnsafeAccessField.getFieldValue(field, ReloadFacade.getCurrentVersion((Reload$Marker)obj));
            }
        }

        @Override
        public boolean getBoolean(Object obj) throws IllegalArgumentException {
            // Unboxing throws if get returns null or a different wrapper type.
            return ((Boolean)get(obj));
        }

        @Override
        public byte getByte(Object obj) throws IllegalArgumentException {
            return ((Byte)get(obj));
        }

        @Override
        public char getChar(Object obj) throws IllegalArgumentException {
            return ((Character)get(obj));
        }

        @Override
        public short getShort(Object obj) throws IllegalArgumentException {
            return ((Short)get(obj));
        }

        @Override
        public int getInt(Object obj) throws IllegalArgumentException {
            return ((Integer)get(obj));
        }

        @Override
        public long getLong(Object obj) throws IllegalArgumentException {
            return ((Long)get(obj));
        }

        @Override
        public float getFloat(Object obj) throws IllegalArgumentException {
            return ((Float)get(obj));
        }

        @Override
        public double getDouble(Object obj) throws IllegalArgumentException {
            return ((Double)get(obj));
        }

        /**
         * clazz picks the accessor overload. For example, setInt on any field looks for (Object,
         * int, Class), and when no such overload exists the write goes to the fallback.
         */
        private void setInternal(Object obj, Class clazz, Object value) throws IllegalArgumentException, IllegalAccessException {
            if (!(obj instanceof Reload$Marker)) {
                UnsafeAccessField.setFieldValue(field, obj, value);
                return;
            }
            
            try {
                Method m = getMethod(obj, clazz);
                m.setAccessible(true);
                m.invoke(null, obj, value, field.getDeclaringClass());
            } catch (Exception e) {
                // Writes the field directly on the object's current version instead.
                UnsafeAccessField.setFieldValue(field, ReloadFacade.getCurrentVersion((Reload$Marker)obj), value);
            }
        }
        
        @Override
        public void set(Object obj, Object value) throws IllegalArgumentException, IllegalAccessException {
            // Uses the field's declared type, so the setter matching the field itself is looked
            // up.
            setInternal(obj, field.getType(), value);
        }

        @Override
        public void setBoolean(Object obj, boolean z) throws IllegalArgumentException, IllegalAccessException {
            setInternal(obj, Boolean.TYPE, z);
        }

        @Override
        public void setByte(Object obj, byte b) throws IllegalArgumentException, IllegalAccessException {
            setInternal(obj, Byte.TYPE, b);
        }

        @Override
        public void setChar(Object obj, char c) throws IllegalArgumentException, IllegalAccessException {
            setInternal(obj, Character.TYPE, c);
        }

        @Override
        public void setShort(Object obj, short s) throws IllegalArgumentException, IllegalAccessException {
            setInternal(obj, Short.TYPE, s);
        }

        @Override
        public void setInt(Object obj, int i) throws IllegalArgumentException, IllegalAccessException {
            setInternal(obj, Integer.TYPE, i);
        }

        @Override
        public void setLong(Object obj, long l) throws IllegalArgumentException, IllegalAccessException {
            setInternal(obj, Long.TYPE, l);
        }

        @Override
        public void setFloat(Object obj, float f) throws IllegalArgumentException, IllegalAccessException {
            setInternal(obj, Float.TYPE, f);
        }

        @Override
        public void setDouble(Object obj, double d) throws IllegalArgumentException, IllegalAccessException {
            setInternal(obj, Double.TYPE, d);
        }
    }
}
