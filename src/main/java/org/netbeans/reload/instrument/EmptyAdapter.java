/*
 * Passes every class event on unchanged to the wrapped visitor.
 */
package org.netbeans.reload.instrument;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;

public class EmptyAdapter extends ClassAdapter {
    public EmptyAdapter(ClassVisitor cv) {
        super(cv);         
    }        
}
