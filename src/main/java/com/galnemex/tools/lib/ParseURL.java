package com.galnemex.tools.lib;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Splits an absolute URL into protocol, host, port and raw path.
 * Accepted forms are e.g. "https://server.local:8443/path?query", "http://server.local" and
 * "server.local:80" (no protocol means "http"). The path is kept as it is, still escaped. A user
 * info part ("user:password@") and a fragment ("#...") are dropped, since neither is sent in a
 * request.
 */
public class ParseURL
{
    private final String protocol;
    private final String host;
    private final int port;
    private final String rawPath;

    public ParseURL(String url) throws MalformedURLException
    {
        if (url == null) throw new MalformedURLException("URL is null");
        // Surrounding blanks are ignored.
        String rest = url.trim();

        // protocol
        int protocolEndIndex = rest.indexOf("://");
        if (protocolEndIndex == -1)
        {
            this.protocol = "http";
        }
        else
        {
            this.protocol = rest.substring(0, protocolEndIndex).toLowerCase();
            if (this.protocol.length() == 0) throw new MalformedURLException("No protocol: " + url);
            rest = rest.substring(protocolEndIndex + 3);
        }

        // drop fragment
        int fragmentIndex = rest.indexOf('#');
        // The fragment is cut before the path search, so a '/' inside it cannot end the authority.
        if (fragmentIndex != -1) rest = rest.substring(0, fragmentIndex);

        // authority and path
        int pathIndex = rest.length();
        for (int x = 0; x < rest.length(); x++)
        {
            char c = rest.charAt(x);
            // The authority ends at the first '/' or '?', e.g. "host?x=1" gives the path "/?x=1".
            if ((c == '/') || (c == '?'))
            {
                pathIndex = x;
                break;
            }
        }
        String authority = rest.substring(0, pathIndex);
        String path = rest.substring(pathIndex);
        if (path.length() == 0) path = "/";
        else if (path.charAt(0) == '?') path = "/" + path;
        this.rawPath = path;

        // lastIndexOf, so an '@' inside the password does not end the user info, e.g.
        // "u:p@ss@host" gives "host".
        int userInfoIndex = authority.lastIndexOf('@');
        if (userInfoIndex != -1) authority = authority.substring(userInfoIndex + 1);

        // host and port, an IPv6 address is enclosed in brackets
        String portString = null;
        if (authority.startsWith("["))
        {
            int bracketEndIndex = authority.indexOf(']');
            if (bracketEndIndex == -1) throw new MalformedURLException("Invalid IPv6 address: " + url);
            // The brackets stay in the host, e.g. "[::1]:8080" gives the host "[::1]" and the port
            // 8080.
            this.host = authority.substring(0, bracketEndIndex + 1);
            String afterHost = authority.substring(bracketEndIndex + 1);
            if (afterHost.length() > 0)
            {
                if (afterHost.charAt(0) != ':') throw new MalformedURLException("Invalid host: " + url);
                portString = afterHost.substring(1);
            }
        }
        else
        {
            // Without brackets the first ':' starts the port, so an unbracketed IPv6 address fails
            // as an invalid port.
            int portIndex = authority.indexOf(':');
            if (portIndex == -1)
            {
                this.host = authority;
            }
            else
            {
                this.host = authority.substring(0, portIndex);
                portString = authority.substring(portIndex + 1);
            }
        }
        if ((this.host.length() == 0) || (this.host.equals("[]"))) throw new MalformedURLException("No host: " + url);

        // A missing or empty port, as in "host:", means the protocol's default. Other protocols
        // need an explicit port.
        if ((portString == null) || (portString.length() == 0))
        {
            switch (this.protocol)
            {
                case "http":
                    this.port = 80;
                    break;
                case "https":
                    this.port = 443;
                    break;
                default:
                    throw new MalformedURLException("No port for protocol " + this.protocol + ": " + url);
            }
        }
        else
        {
            try
            {
                this.port = Integer.parseInt(portString);
            }
            catch (NumberFormatException nfe)
            {
                throw new MalformedURLException("Invalid port: " + url);
            }
            // Port 0 is accepted.
            if ((this.port < 0) || (this.port > 65535)) throw new MalformedURLException("Invalid port: " + url);
        }
    }

    // lower-case protocol, e.g. "http" or "https"
    public String getProtocol()
    {
        return protocol;
    }

    // host name or IP address (an IPv6 address with its brackets)
    public String getHost()
    {
        return host;
    }

    // the port of the URL, or the default port of the protocol
    public int getPort()
    {
        return port;
    }

    // path and query, still escaped, at least "/"
    public String getRawPath()
    {
        return rawPath;
    }

    // URL-encode (UTF-8) a plain text.
    public static String plainTextToEscapedText(String plainText)
    {
        // URLEncoder produces form encoding, so a blank becomes "+", not "%20".
        return URLEncoder.encode(plainText, StandardCharsets.UTF_8);
    }

    // URL-decode (UTF-8) an escaped text, or null if the text is not validly escaped.
    public static String escapedTextToPlainText(String escapedText)
    {
        try
        {
            return URLDecoder.decode(escapedText, StandardCharsets.UTF_8.name());
        }
        catch (IllegalArgumentException | UnsupportedEncodingException ex)
        {
            // IllegalArgumentException covers bad escapes like "%zz". The charset exception cannot
            // occur for UTF-8, but it must be caught.
            return null;
        }
    }
}
