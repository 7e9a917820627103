/*
 * Maps authentication scheme names to factories case-insensitively. register stores each factory
 * under the English-lowercased name and replaces any earlier entry. getAuthScheme lowercases the
 * lookup name the same way and asks the factory for a new scheme. The concurrent map lets threads
 * register and look up at the same time.
 */
package org.apache.http.auth;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.params.HttpParams;

public final class AuthSchemeRegistry {
    private final ConcurrentHashMap<String, AuthSchemeFactory> schemes;

    public AuthSchemeRegistry() {
        this.schemes = new ConcurrentHashMap<String, AuthSchemeFactory>();
    }

    public AuthScheme getAuthScheme(String name, HttpParams params) throws IllegalStateException {
        if (name == null) throw new IllegalArgumentException("Name may not be null");
        // "Basic" and "BASIC" reach the same factory. An unregistered name raises
        // IllegalStateException rather than returning null.
        AuthSchemeFactory factory = this.schemes.get(name.toLowerCase(Locale.ENGLISH));
        if (factory != null) {
            return factory.newInstance(params);
        } else {
            throw new IllegalStateException("Unsupported authentication scheme: " + name);
        }
    }

    public void register(String name, AuthSchemeFactory factory) {
        if (name == null) throw new IllegalArgumentException("Name may not be null");
        if (factory == null) throw new IllegalArgumentException("Authentication scheme factory may not be null");
        this.schemes.put(name.toLowerCase(Locale.ENGLISH), factory);
    }
}
