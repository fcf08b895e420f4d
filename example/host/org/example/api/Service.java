package org.example.api;

/**
 * What the host knows of the example module's objects; both versions implement it.
 */
public interface Service {
    int next();

    String version();

    /**
     * Both versions return hashCode(), so the host can compare it before and after loading version
     * 2.
     */
    int identity();
}
