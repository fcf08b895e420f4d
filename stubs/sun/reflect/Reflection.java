/*
 * Stand-in for the JDK 6-8 internal class sun.reflect.Reflection, which the Java 17 host lacks.
 * Only getCallerClass(int) is here, answered from the thread's stack. Patched into jdk.unsupported
 * (see README).
 */
package sun.reflect;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

public class Reflection {
    private static final StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /**
     * Depth 0 is Reflection itself, 1 its caller, and so on; reflection frames are not counted.
     */
    public static Class<?> getCallerClass(final int depth) {
        Optional<StackWalker.StackFrame> frame = walker.walk(new Function<Stream<StackWalker.StackFrame>, Optional<StackWalker.StackFrame>>() {
            public Optional<StackWalker.StackFrame> apply(Stream<StackWalker.StackFrame> frames) {
                return frames.skip(depth).findFirst();
            }
        });
        return frame.isPresent() ? frame.get().getDeclaringClass() : null;
    }
}
