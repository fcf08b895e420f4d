package org.netbeans.reload.util;

/**
 * The runtime's own Stack type, kept under org/netbeans/reload/ so that the transformers leave it
 * alone.
 */
public class Stack<E> extends java.util.Stack<E> {
}
