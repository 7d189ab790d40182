/*
 * Builds the value of an HTTP Set-Cookie header field from a name, a value and the optional
 * attributes the setters record. getSetCookieFieldValue joins them in a fixed order and leaves out
 * any attribute that is unset. A static date formatter shared by all cookies renders the expiry in
 * GMT, so each use of it locks on it.
 */
package com.belrora.qahttpd;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class HTTPdServerCookie {

    private String name;
    private String value;
    /**
     * null means no Expires attribute; setExpire stores text that is already formatted, not the
     * raw milliseconds.
     */
    private String expireDateStr = null;
    private Integer maxAge = null;
    /**
     * An empty domain or path counts as unset and is left out of the output.
     */
    private String domain = "";
    private String path = "";
    private boolean secure = false;
    private boolean httpOnly = false;

    private final static SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
    static {
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    }


    public HTTPdServerCookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public void setExpire(long expireDateTime) {
        // SimpleDateFormat keeps internal state and is not thread-safe, so two threads must not
        // format through the shared instance at the same time.
        synchronized (sdf) {
            expireDateStr = sdf.format(new Date(expireDateTime));
        }
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSecure() {
        this.secure = true;
    }

    public void setHttpOnly() {
        this.httpOnly = true;
    }

    /**
     * Order is name=value, Expires, Max-Age, Domain, Path, Secure, HttpOnly, each joined by "; ".
     * For example, id=abc with only max age 10 and path /x yields id=abc; Max-Age=10; Path=/x.
     */
    public String getSetCookieFieldValue() {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append('=');
        sb.append(value);
        if (expireDateStr != null) {
            sb.append("; Expires=");
            sb.append(expireDateStr);
        }
        if (maxAge != null) {
            sb.append("; Max-Age=");
            sb.append(maxAge.toString());
        }
        if (domain.length() > 0) {
            sb.append("; Domain=");
            sb.append(domain);
        }
        if (path.length() > 0) {
            sb.append("; Path=");
            sb.append(path);
        }
        if (secure) {
            sb.append("; Secure");
        }
        if (httpOnly) {
            sb.append("; HttpOnly");
        }
        return sb.toString();
    }

    static public void main(String[] args) {
        HTTPdServerCookie cookie = new HTTPdServerCookie("id", "abc");
        cookie.setExpire(System.currentTimeMillis());
        cookie.setMaxAge(10);
        cookie.setDomain("www.cookie-host.example");
        cookie.setPath("/haha/di");
        cookie.setSecure();
        cookie.setHttpOnly();
        System.out.println(cookie.getSetCookieFieldValue());
    }

}
