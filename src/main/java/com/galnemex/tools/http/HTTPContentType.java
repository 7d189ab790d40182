/*
 * Splits a Content-Type header value into a lowercase MIME type, the lowercase parameter text
 * after the first semicolon, and a charset when the first parameter is named charset; any part
 * that is absent, or a null input, leaves an empty string.
 */
package com.galnemex.tools.http;

import com.eclipsesource.json.JsonObject;

public class HTTPContentType
	{
	private String mimeType="";
	private String extension="";
	private String charset="";
	
	// +---------------------------------------------------------------+
	// | Constructor                                                   |
	// +---------------------------------------------------------------+
	public HTTPContentType(String httpHeaderFieldValue)
		{
		// httpHeaderFieldValue is string from HTTP response header
		// e.g. "text/html; charset=ISO-8859-1"
		
		// Check
		if (httpHeaderFieldValue == null) return;
		
		// Get extension
		int semicolonIndex=httpHeaderFieldValue.indexOf(";");
		// With no semicolon the whole value is the MIME type: "text/plain" leaves extension and
		// charset empty.
		if (semicolonIndex == -1)
			{
			// Mime-Type only, no extension
			this.mimeType=httpHeaderFieldValue.trim().toLowerCase();
			}
		else
			{
			// Mime-Type incl. extension
			this.extension=httpHeaderFieldValue.substring(semicolonIndex+1).trim().toLowerCase();
			this.mimeType=httpHeaderFieldValue.substring(0, semicolonIndex).trim().toLowerCase();

			// Get extension charset
			int equalIndex=this.extension.indexOf("=");
			if (equalIndex != -1)
				{
				String extName=this.extension.substring(0, equalIndex);
				// The charset comes from the already lowercased text and is cut at the next
				// semicolon: "text/html; Charset=UTF-8; x=y" gives "utf-8". Only the first
				// parameter is checked, so "multipart/form-data; boundary=b; charset=utf-8" leaves
				// charset empty.
				if (extName.equalsIgnoreCase("charset")) this.charset=this.extension.substring(equalIndex+1).split(";", 2)[0].trim();
				}
			}
		}

	// +---------------------------------------------------------------+
	// | Getter                                                        |
	// +---------------------------------------------------------------+
	public String getMimeType() {return(this.mimeType);}
	public String getExtension() {return(this.extension);}
	public String getCharset() {return(this.charset);}

	public JsonObject toJsonObject()
		{
		JsonObject o=new JsonObject();
		o.add("mimeType", this.mimeType);
		o.add("extension", this.extension);
		o.add("charset", this.charset);
		return(o);
		}
	}
