package org.netbeans.reload.instrument.field;

import java.util.List;

import org.netbeans.reload.instrument.AbstractTransformClassAdapter;
import org.netbeans.reload.instrument.BootTransformer;
import org.netbeans.reload.util.HashSet;
import org.objectweb.asm.ClassVisitor;

/**
 * Accessors for a field name that several boot superclasses declare, nearest first: as the VM
 * resolves a field by name and descriptor from the nearest class up, each descriptor gets the
 * accessors of the nearest field that has it.
 */
public class BootMultiFieldUtil {

    public static void generateMethods(ClassVisitor classVisitor, String className,
            List<BootTransformer.FieldInfo> fields, AbstractTransformClassAdapter adapter) {
        HashSet<String> descriptors = new HashSet<String>();
        for (BootTransformer.FieldInfo field : fields) {
            // add is false for a descriptor already seen. Fields come nearest first, so the
            // nearest field of each descriptor gets the accessors.
            if (descriptors.add(field.signature)) {
                BootFieldUtil.generateMethods(classVisitor, className, field.className, field.name,
                        field.signature, field.access);
            }
        }
    }
}
