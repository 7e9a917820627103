/*
 * Immutable host, port and scheme value used to build URI and host:port strings. The hostname and
 * scheme are lowercased once at construction with Locale.ENGLISH. equals and hashCode compare the
 * lowercased host, the port and the scheme, so hosts differing only in case are equal while
 * getHostName still returns the original spelling. A port of -1 means none and is left out of both
 * string forms.
 */
package org.apache.http;

import java.io.Serializable;
import java.util.Locale;

import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.LangUtils;

public final class HttpHost implements Cloneable, Serializable {
    protected final String hostname;
    /**
     * Kept beside the original so comparisons ignore case without altering what getHostName
     * returns.
     */
    protected final String lowerHostname;
    protected final int port;
    protected final String scheme;

    public HttpHost(final String hostname, final int port) {
        this(hostname, port, null);
    }

    /**
     * A null scheme defaults to "http". Locale.ENGLISH keeps lowercasing independent of the device
     * locale. The port is not validated.
     */
    public HttpHost(final String hostname, final int port, final String scheme) {
        if (hostname == null) throw new IllegalArgumentException("Host name may not be null");
        this.hostname = hostname;
        this.lowerHostname = hostname.toLowerCase(Locale.ENGLISH);
        if (scheme != null)
            this.scheme = scheme.toLowerCase(Locale.ENGLISH);
        else
            this.scheme = "http";
        this.port = port;
    }

    public String getHostName() {
        return this.hostname;
    }

    public int getPort() {
        return this.port;
    }

    public String getSchemeName() {
        return this.scheme;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String toURI() {
        CharArrayBuffer buffer = new CharArrayBuffer(32);
        buffer.append(this.scheme);
        buffer.append("://");
        buffer.append(this.hostname);
        if (this.port != -1) {
            buffer.append(':');
            buffer.append(Integer.toString(this.port));
        }
        return buffer.toString();
    }

    public String toHostString() {
        if (this.port != -1) {
            // The extra 6 covers the colon plus up to five port digits, so the buffer need not
            // grow for valid ports.
            CharArrayBuffer buffer = new CharArrayBuffer(this.hostname.length() + 6);
            buffer.append(this.hostname);
            buffer.append(":");
            buffer.append(Integer.toString(this.port));
            return buffer.toString();
        } else
            return this.hostname;
    }

    public String toString() {
        return toURI();
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof HttpHost) {
            HttpHost that = (HttpHost) obj;
            return this.lowerHostname.equals(that.lowerHostname)
                   && this.port == that.port
                   && this.scheme.equals(that.scheme);
        }
        return false;
    }

    /**
     * Hashes the same three fields equals compares, in a fixed order, so equal hosts always hash
     * alike.
     */
    public int hashCode() {
        int hash = 17;
        hash = LangUtils.hashCode(hash, this.lowerHostname);
        hash = LangUtils.hashCode(hash, this.port);
        hash = LangUtils.hashCode(hash, this.scheme);
        return hash;
    }
}
