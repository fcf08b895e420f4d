/*
 * Reads and writes a reflected field's value through an accessor made by a JDK-internal factory
 * method, which is looked up reflectively once when the class loads.
 */
package org.netbeans.reload;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import sun.reflect.FieldAccessor;

public class UnsafeAccessField {

  private static Method newFieldAccessor;

  static {
    try {
      Class factoryClass = Class.forName("sun.reflect.UnsafeFieldAccessorFactory");
      // If this lookup fails, the method stays null and each later call throws inside its try, so
      // it only prints a trace.
      newFieldAccessor = factoryClass.getDeclaredMethod("newFieldAccessor", Field.class, boolean.class);
      newFieldAccessor.setAccessible(true);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  static Object getFieldValue(Field f, Object obj) {
    try {
      f.trySetAccessible();
      FieldAccessor accessor = (FieldAccessor)newFieldAccessor.invoke(null,f,true);
      return accessor.get(obj);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // Reached only after a caught exception, so a null result may mean either a null field or a
    // failure.
    return null;
  }

  static void setFieldValue(Field f, Object obj, Object val) {
    try {
      f.trySetAccessible();
      FieldAccessor accessor = (FieldAccessor)newFieldAccessor.invoke(null,f,true);
      accessor.set(obj,val);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
