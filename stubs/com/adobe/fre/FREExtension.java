/*
 * Stand-in for the AIR runtime's Java API (no registry serves it): the entry class of a native
 * extension, which the runtime loads, initializes and asks for contexts.
 */
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
