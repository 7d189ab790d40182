package com.galnemex.tools.http;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.galnemex.tools.logging.LogAdapterInterface;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Cookie store of one HTTP client (RFC 6265). Cookies received by "Set-Cookie" response header
 * fields are stored per name, domain and path, and sent back in the "Cookie" request header field
 * of requests to a matching host and path. Secure cookies are only sent over https. The store is
 * shared by all processing threads of the client.
 */
public class HTTPCookieHandler
{
    // Accepted formats of the "Expires" attribute, e.g. "Wed, 21 Oct 2026 07:28:00 GMT" or
    // "Wednesday, 21-Oct-26 07:28:00 GMT".
    private static final DateTimeFormatter[] expiresFormatters = new DateTimeFormatter[] {
            DateTimeFormatter.RFC_1123_DATE_TIME,
            DateTimeFormatter.ofPattern("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US),
            DateTimeFormatter.ofPattern("EEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
            DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss yyyy", Locale.US).withZone(java.time.ZoneOffset.UTC) };

    private final LogAdapterInterface log;
    /**
     * Guarded by its own monitor.
     */
    private final ArrayList<Cookie> cookieList = new ArrayList<Cookie>();

    HTTPCookieHandler(HTTPClientContext clientContext)
    {
        this.log = clientContext.getLogAdapter();
    }

    public void removeAllCookies()
    {
        synchronized (this.cookieList)
        {
            this.cookieList.clear();
        }
    }

    public void removeAllSessionCookies()
    {
        synchronized (this.cookieList)
        {
            // Persistent cookies stay even when they are expired.
            this.cookieList.removeIf(cookie -> cookie.expiresTimestamp == -1L);
        }
    }

    /**
     * Stores a cookie for the domain and its subdomains, or replaces a stored cookie of the same
     * name, domain and path. A cookie that is no session cookie expires after one year.
     */
    public void addCookie(String name, String value, String domain, String path, boolean secure, boolean sessionCookie)
    {
        // The domain must not be null. ".Example.com" becomes "example.com", the same form that
        // parseSetCookie stores.
        domain = (domain.startsWith(".") ? domain.substring(1) : domain).toLowerCase();
        // 365 * 24 * 3600 * 1000 = 31,536,000,000 ms. The long literals keep the product from
        // overflowing int.
        long expiresTimestamp = sessionCookie ? -1L : System.currentTimeMillis() + 365L * 24L * 3600L * 1000L;
        // hostOnly is false, so the cookie is also sent to subdomains.
        Cookie cookie = new Cookie(name, value, domain, false, path, expiresTimestamp, secure);
        synchronized (this.cookieList)
        {
            // Replacing at the index keeps the position, which decides the send order among
            // cookies of equal path length.
            int index = indexOfCookie(domain, path, name);
            if (index != -1)
            {
                this.cookieList.set(index, cookie);
            }
            else
            {
                this.cookieList.add(cookie);
            }
        }
    }

    /**
     * Changes the value of a stored cookie and keeps its other attributes.
     * @return false if no cookie of this domain, path and name is stored
     */
    public boolean modifyCookieValue(String domain, String path, String name, String value)
    {
        synchronized (this.cookieList)
        {
            // Unlike in addCookie, a leading dot of the domain is not removed here. The domain is
            // matched ignoring case.
            int index = indexOfCookie(domain, path, name);
            if (index == -1)
            {
                return false;
            }
            Cookie cookie = this.cookieList.get(index);
            // Cookie objects are immutable, so a new object replaces the old one at the same
            // index.
            this.cookieList.set(index, new Cookie(cookie.name, value, cookie.domain, cookie.hostOnly, cookie.path, cookie.expiresTimestamp, cookie.secure));
            return true;
        }
    }

    /**
     * @return false if no cookie of this domain, path and name is stored
     */
    public boolean removeCookie(String domain, String path, String name)
    {
        synchronized (this.cookieList)
        {
            int index = indexOfCookie(domain, path, name);
            if (index == -1)
            {
                return false;
            }
            this.cookieList.remove(index);
            return true;
        }
    }

    /**
     * The stored cookies that are not expired, in the order in which they were stored. Session
     * cookies have the expires timestamp -1.
     */
    public JsonArray toJsonArray()
    {
        long now = System.currentTimeMillis();
        JsonArray cookiesArray = new JsonArray();
        synchronized (this.cookieList)
        {
            for (Cookie cookie : this.cookieList)
            {
                if (cookie.isExpired(now))
                {
                    continue;
                }
                JsonObject cookieObject = new JsonObject();
                cookieObject.add("name", cookie.name);
                cookieObject.add("value", cookie.value);
                cookieObject.add("domain", cookie.domain);
                cookieObject.add("hostOnly", cookie.hostOnly);
                cookieObject.add("path", cookie.path);
                // This is -1 for session cookies and Unix millis otherwise. Expired cookies are
                // skipped, so 0 never appears.
                cookieObject.add("expiresTimestamp", cookie.expiresTimestamp);
                cookieObject.add("secure", cookie.secure);
                cookiesArray.add(cookieObject);
            }
        }
        return cookiesArray;
    }

    // the caller holds the lock of cookieList
    private int indexOfCookie(String domain, String path, String name)
    {
        // Linear search. Name and path are compared exactly, the domain ignoring case.
        for (int x = 0; x < this.cookieList.size(); x++)
        {
            Cookie cookie = this.cookieList.get(x);
            if (cookie.name.equals(name) && cookie.domain.equalsIgnoreCase(domain) && cookie.path.equals(path))
            {
                return x;
            }
        }
        return -1;
    }

    void removeAllExpiredCookies()
    {
        long now = System.currentTimeMillis();
        synchronized (this.cookieList)
        {
            // Session cookies (-1) are never removed here.
            this.cookieList.removeIf(cookie -> cookie.isExpired(now));
        }
    }

    /**
     * Adds or replaces the "Cookie" request header field with all stored cookies that match the
     * request's host, path and protocol. Cookies with longer paths come first. Without a matching
     * cookie the request header is left unchanged.
     */
    void setCookiesToSend(HTTPRequest httpRequest)
    {
        // Lowercased because stored domains are lowercase.
        String host = httpRequest.getParseURL().getHost().toLowerCase();
        // The query is dropped, and an empty path becomes "/".
        String path = getPathWithoutQuery(httpRequest.getParseURL().getRawPath());
        boolean isSecureProtocol = httpRequest.getParseURL().getProtocol().equals("https");
        long now = System.currentTimeMillis();

        ArrayList<Cookie> matchingCookieList = new ArrayList<Cookie>();
        synchronized (this.cookieList)
        {
            for (Cookie cookie : this.cookieList)
            {
                if (cookie.isExpired(now) || (cookie.secure && !isSecureProtocol))
                {
                    continue;
                }
                if (cookie.matchesDomain(host) && pathMatches(path, cookie.path))
                {
                    matchingCookieList.add(cookie);
                }
            }
        }
        if (matchingCookieList.isEmpty())
        {
            return;
        }
        // Stable sort, so cookies of equal path length keep the order in which they were stored.
        matchingCookieList.sort((c1, c2) -> c2.path.length() - c1.path.length());

        // This builds a value such as "sid=1; lang=en", with names and values sent as stored.
        StringBuilder sb = new StringBuilder();
        for (Cookie cookie : matchingCookieList)
        {
            if (sb.length() > 0)
            {
                sb.append("; ");
            }
            sb.append(cookie.name);
            sb.append("=");
            sb.append(cookie.value);
        }
        // Replaces any Cookie field already set on the request.
        httpRequest.getHttpRequestHeader().addOrReplaceHeaderField("Cookie", sb.toString());
    }

    /**
     * Stores, replaces or deletes cookies according to the "Set-Cookie" header fields of the
     * response. A cookie with a domain attribute that the request host does not belong to is
     * rejected. A cookie that is already expired deletes a stored cookie of the same name, domain
     * and path.
     */
    void extractReceivedCookies(HTTPResponse httpResponse)
    {
        HTTPRequest httpRequest = httpResponse.getHttpRequest();
        String host = httpRequest.getParseURL().getHost().toLowerCase();
        String requestPath = getPathWithoutQuery(httpRequest.getParseURL().getRawPath());

        // Set-Cookie fields are applied in order, so a later field for the same cookie wins.
        for (HTTPHeaderField headerField : httpResponse.getHttpResponseHeader().getHeaderFieldList())
        {
            if (!headerField.getName().equalsIgnoreCase("Set-Cookie"))
            {
                continue;
            }
            Cookie cookie = parseSetCookie(headerField.getValue(), host, requestPath);
            if (cookie == null)
            {
                this.log.message(8, "HTTP Request Id = " + httpRequest.getId() + ", invalid or rejected cookie received: " + headerField.getValue());
                continue;
            }

            synchronized (this.cookieList)
            {
                // Replace a cookie of the same name, domain and path at its position.
                int index = -1;
                for (int x = 0; x < this.cookieList.size(); x++)
                {
                    Cookie storedCookie = this.cookieList.get(x);
                    // An exact comparison is enough because parsed domains are lowercase.
                    if (storedCookie.name.equals(cookie.name) && storedCookie.domain.equals(cookie.domain) && storedCookie.path.equals(cookie.path))
                    {
                        index = x;
                        break;
                    }
                }
                // A Max-Age of 0 or less gives timestamp 0 and lands here. Without a stored match
                // the cookie is only logged.
                if (cookie.isExpired(System.currentTimeMillis()))
                {
                    if (index != -1)
                    {
                        this.cookieList.remove(index);
                    }
                    this.log.message(4, "HTTP Request Id = " + httpRequest.getId() + ", cookie deleted: " + cookie.name + " (domain = " + cookie.domain + ", path = " + cookie.path + ")");
                }
                else
                {
                    if (index != -1)
                    {
                        this.cookieList.set(index, cookie);
                    }
                    else
                    {
                        this.cookieList.add(cookie);
                    }
                    this.log.message(4, "HTTP Request Id = " + httpRequest.getId() + ", cookie stored: " + cookie.name + " (domain = " + cookie.domain + ", path = " + cookie.path + ")");
                }
            }
        }
    }

    /**
     * @return null if the value is invalid or the domain attribute is rejected
     */
    private static Cookie parseSetCookie(String setCookieValue, String host, String requestPath)
    {
        // Only the first ';'-separated part holds name=value, and the others are attributes. A ';'
        // inside the value cuts it.
        String[] parts = setCookieValue.split(";");
        int equalIndex = parts[0].indexOf('=');
        // A missing '=' or a leading '=' rejects the cookie, as with "v" or "=v".
        if (equalIndex < 1)
        {
            return null;
        }
        String name = parts[0].substring(0, equalIndex).trim();
        String value = parts[0].substring(equalIndex + 1).trim();
        // Rejects a name that consists of spaces only.
        if (name.length() == 0)
        {
            return null;
        }

        String domain = null;
        String path = null;
        long expiresTimestamp = -1L;    // -1 = session cookie
        boolean maxAgeSet = false;
        boolean secure = false;
        for (int x = 1; x < parts.length; x++)
        {
            String attribute = parts[x].trim();
            String attributeName = attribute;
            String attributeValue = "";
            equalIndex = attribute.indexOf('=');
            if (equalIndex != -1)
            {
                attributeName = attribute.substring(0, equalIndex).trim();
                attributeValue = attribute.substring(equalIndex + 1).trim();
            }
            switch (attributeName.toLowerCase())
            {
                case "domain":
                    // The leading dot is ignored. An empty value leaves the domain unset, which
                    // makes the cookie host-only.
                    if (attributeValue.startsWith("."))
                    {
                        attributeValue = attributeValue.substring(1);
                    }
                    if (attributeValue.length() > 0)
                    {
                        domain = attributeValue.toLowerCase();
                    }
                    break;

                case "path":
                    // A path not starting with '/' is ignored, so the default path is used.
                    if (attributeValue.startsWith("/"))
                    {
                        path = attributeValue;
                    }
                    break;

                case "max-age":
                    // Max-Age takes precedence over Expires.
                    try
                    {
                        long maxAgeSeconds = Long.parseLong(attributeValue);
                        // A Max-Age of 3600 gives now + 3,600,000 ms. A value of 0 or less gives
                        // 0, which is always expired.
                        expiresTimestamp = (maxAgeSeconds <= 0) ? 0L : System.currentTimeMillis() + maxAgeSeconds * 1000L;
                        maxAgeSet = true;
                    }
                    catch (NumberFormatException nfe)
                    {
                        // ignored like an absent attribute
                    }
                    break;

                case "expires":
                    // Skipped after a Max-Age. If Expires comes first, a later Max-Age overwrites
                    // it, so Max-Age wins in either order.
                    if (!maxAgeSet)
                    {
                        long parsedTimestamp = parseExpires(attributeValue);
                        // An unparseable date is ignored like an absent attribute.
                        if (parsedTimestamp != -1L)
                        {
                            // An expiry at or before the epoch still means "expired".
                            expiresTimestamp = Math.max(parsedTimestamp, 0L);
                        }
                    }
                    break;

                case "secure":
                    secure = true;
                    break;

                default:
                    // HttpOnly, SameSite and others do not change what this client sends.
                    break;
            }
        }

        boolean hostOnly;
        // Without a Domain attribute the cookie is sent only to exactly this host.
        if (domain == null)
        {
            domain = host;
            hostOnly = true;
        }
        else
        {
            // Host "a.example.com" may set the domain "example.com" but not "other.com".
            if (!domainMatches(host, domain))
            {
                return null;
            }
            hostOnly = false;
        }
        if (path == null)
        {
            // For the request path "/a/b/c" this gives "/a/b".
            path = getDefaultPath(requestPath);
        }
        return new Cookie(name, value, domain, hostOnly, path, expiresTimestamp, secure);
    }

    /**
     * @return Unix timestamp in milliseconds, or -1 if the date cannot be parsed
     */
    private static long parseExpires(String expiresValue)
    {
        // Formats are tried in array order, and the first one that parses wins.
        for (DateTimeFormatter formatter : expiresFormatters)
        {
            try
            {
                // The last format carries no zone, and its UTC override lets ZonedDateTime.parse
                // succeed.
                return ZonedDateTime.parse(expiresValue, formatter).toInstant().toEpochMilli();
            }
            catch (DateTimeParseException pe)
            {
                // try next format
            }
        }
        return -1L;
    }

    // RFC 6265 5.1.3
    private static boolean domainMatches(String host, String domain)
    {
        // The dot in front of the domain keeps "badexample.com" from matching "example.com".
        return host.equals(domain) || host.endsWith("." + domain);
    }

    // RFC 6265 5.1.4
    private static boolean pathMatches(String requestPath, String cookiePath)
    {
        if (requestPath.equals(cookiePath))
        {
            return true;
        }
        if (requestPath.startsWith(cookiePath))
        {
            // The request path is longer here, so charAt is in range. "/docs" matches "/docs/a"
            // but not "/docsx", and "/docs/" matches "/docs/a".
            return cookiePath.endsWith("/") || requestPath.charAt(cookiePath.length()) == '/';
        }
        return false;
    }

    // RFC 6265 5.1.4: the directory of the request path
    private static String getDefaultPath(String requestPath)
    {
        int lastSlashIndex = requestPath.lastIndexOf('/');
        // "/a" gives "/", and so does a path that does not start with '/'.
        if (!requestPath.startsWith("/") || lastSlashIndex == 0)
        {
            return "/";
        }
        return requestPath.substring(0, lastSlashIndex);
    }

    private static String getPathWithoutQuery(String rawPath)
    {
        int queryIndex = rawPath.indexOf('?');
        String path = (queryIndex == -1) ? rawPath : rawPath.substring(0, queryIndex);
        // An empty raw path, as in a URL with no path, becomes "/".
        return (path.length() == 0) ? "/" : path;
    }

    /**
     * Immutable. Every change replaces the object in cookieList.
     */
    private static class Cookie
    {
        private final String name;
        private final String value;
        private final String domain;
        private final boolean hostOnly;
        private final String path;
        private final long expiresTimestamp;    // -1 = session cookie
        private final boolean secure;

        private Cookie(String name, String value, String domain, boolean hostOnly, String path, long expiresTimestamp, boolean secure)
        {
            this.name = name;
            this.value = value;
            this.domain = domain;
            this.hostOnly = hostOnly;
            this.path = path;
            this.expiresTimestamp = expiresTimestamp;
            this.secure = secure;
        }

        private boolean isExpired(long now)
        {
            // -1 never expires. A timestamp equal to now already counts as expired, so 0 always
            // does.
            return this.expiresTimestamp != -1L && this.expiresTimestamp <= now;
        }

        private boolean matchesDomain(String host)
        {
            // A host-only cookie needs the exact host. Otherwise subdomains match too.
            return this.hostOnly ? host.equals(this.domain) : domainMatches(host, this.domain);
        }
    }
}
