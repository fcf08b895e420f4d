/*
 * Checks, inside the test JVM, rules of ReloadFacade, ReloadModule and WeakIdentityHashMap.
 * Registering loaders under a module name makes the latest one current and links older versions to
 * it. Values that are no markers pass through unconverted, and the marker interface is dropped
 * from interface lists. The identity map tells equal keys apart and lets keys nothing else holds
 * be collected. Each test makes its own loaders through loader() and uses its own module names.
 */
package org.netbeans.reload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.junit.Test;

/**
 * Rules of the runtime that the reload jobs rest on.
 */
public class ReloadRulesTest {

    private static ClassLoader loader() {
        // An empty URLClassLoader is a separate loader object that still delegates to the test's
        // loader, which is all a module version needs here.
        return new URLClassLoader(new URL[0], ReloadRulesTest.class.getClassLoader());
    }

    @Test
    public void aNewVersionOfAModuleTakesOverOnlyItsOwnName() {
        ClassLoader first = loader();
        ReloadModule one = ReloadFacade.registerClassLoader(first, "rules-a");
        ReloadModule other = ReloadFacade.registerClassLoader(loader(), "rules-b");
        // A second loader under "rules-a" makes the first version stale while "rules-b" stays
        // current. The asserts below show the old version pointing to the new one and still being
        // found from its own loader.
        ReloadModule two = ReloadFacade.registerClassLoader(loader(), "rules-a");

        assertFalse(one.isCurrent());
        assertTrue(two.isCurrent() && other.isCurrent());
        assertSame(two, one.getTargetModule());
        assertSame(one, ReloadModule.getModuleFromClassLoader(first));
        assertTrue(one.correspondsTo(two) && !one.correspondsTo(other));
        // each version sees the version of another module that was current when it was made
        assertSame(one, one.getSnapShotModule(two));
        assertSame(two, two.getSnapShotModule(one));
        assertSame(String.class, one.getTargetClass("java/lang/String"));
    }

    @Test
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void classesOfALoaderNoModuleClaimsGoToAnUnknownModule() {
        // The test class's loader was registered under no name, so its class lands in a module
        // whose text starts with "Unknown [". A second registration returns that same module.
        ReloadModule unknown = ReloadModule.register((Class) ReloadRulesTest.class);
        assertTrue(unknown.toString(), unknown.toString().startsWith("Unknown ["));
        assertFalse("the first load has no earlier version", unknown.hasPreviousVersion(ReloadRulesTest.class));
        assertSame(unknown, ReloadModule.register((Class) ReloadRulesTest.class));
    }

    @Test
    public void valuesThatAreNoMarkersAreNotConverted() {
        Object[] strings = { "a" };
        // A string array and a plain string are not markers, so each comes back as the very same
        // object, and null stays null.
        assertSame(strings, ReloadFacade.convertArgument(strings, ReloadRulesTest.class));
        assertSame("a", ReloadFacade.getKnownVersion("a", ReloadRulesTest.class));
        assertNull(ReloadFacade.convertArgument(null, ReloadRulesTest.class));
    }

    @Test
    public void withNoCheckerNotEqualsTellsDistinctObjectsApart() {
        Object one = new Object();
        // The same object twice gives false; two distinct Object instances give true.
        assertFalse(ReloadFacade.notEquals(one, one));
        assertTrue(ReloadFacade.notEquals(one, new Object()));
    }

    @Test
    public void theMarkerInterfaceIsHiddenFromTheInterfacesOfAClass() {
        Class<?>[] last = { Serializable.class, Reload$Marker.class };
        assertArrayEquals(new Class[] { Serializable.class }, ReloadFacade.getInterfaces(last));
        Class<?>[] first = { Reload$Marker.class, Serializable.class, Runnable.class };
        // With the marker first, the expected result lists Runnable before Serializable, so the
        // input order of the remaining interfaces is not kept.
        assertArrayEquals(new Class[] { Runnable.class, Serializable.class }, ReloadFacade.getInterfaces(first));
        Class<?>[] none = { Runnable.class };
        // With no marker present, the same array object is returned untouched.
        assertSame(none, ReloadFacade.getInterfaces(none));
        assertFalse(ReloadFacade.isInterface(Reload$Marker.class));
        assertTrue(ReloadFacade.isInterface(Runnable.class));
    }

    @Test
    public void weakIdentityMapComparesKeysByIdentityAndLetsThemGo() throws Exception {
        WeakIdentityHashMap<Object, String> map = new WeakIdentityHashMap<Object, String>();
        // new String makes keys that are equal but not identical, so the map keeps both entries:
        // size 2, and get with the first key finds "first".
        String key = new String("k");
        map.put(key, "first");
        map.put(new String("k"), "second");
        assertEquals("first", map.get(key));
        assertEquals(2, map.size());
        assertEquals("first", map.remove(key));
        assertFalse(map.containsKey(key));
        // Up to 50 rounds of gc plus a 20 ms sleep, about one second in all, give the second key,
        // held by nothing else, time to be collected.
        for (int i = 0; i < 50 && !map.isEmpty(); i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertTrue("a key nothing else holds is collected", map.values().isEmpty());
    }
}
