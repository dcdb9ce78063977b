/*
 * Neutralises markup in request values: the characters that open a tag or end an HTML attribute
 * ('<', '>', '"', '\'') are replaced by their character references, so a value echoed into a page
 * shows as text. '&' is left alone, so values are never escaped twice.
 */
package com.dravanix.server.util.xss;

import org.springframework.stereotype.Component;

@Component
public class XssProtector {

	public String protect(String value) {
		if (value == null) {
			return null;
		}
		var result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '<' -> result.append("&lt;");
				case '>' -> result.append("&gt;");
				case '"' -> result.append("&#34;");
				case '\'' -> result.append("&#39;");
				default -> result.append(c);
			}
		}
		return result.toString();
	}
}
