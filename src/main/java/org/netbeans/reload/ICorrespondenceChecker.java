/*
 * Declares boolean checks and casts over pairs of classes and objects: class comparison, marker
 * reference comparison, inequality, casts, assignability, instance tests and subclass narrowing.
 */
package org.netbeans.reload;

public interface ICorrespondenceChecker {

	boolean checkClassCmp(Class class1, Class class2);

	boolean ifAcmp(Reload$Marker left, Reload$Marker right);

	boolean notEquals(Object left, Object right);

	Object cast(Class class1, Object obj);

	Object checkCast(Object obj, Class from);

	boolean isAsignableFrom(Class class1, Class class2);

	boolean isInstance(Class class1, Object obj);

	Class asSubClass(Class class1, Class clazz);

}
