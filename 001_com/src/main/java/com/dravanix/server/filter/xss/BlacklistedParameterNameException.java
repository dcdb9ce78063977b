/*
 * Thrown while a request's parameters are read when one parameter name contains a blacklisted
 * string; XssFilter turns it into a 400 response.
 */
package com.dravanix.server.filter.xss;

public class BlacklistedParameterNameException extends RuntimeException {

	public BlacklistedParameterNameException(String parameterName) {
		super("Blacklisted parameter name [" + parameterName + "]");
	}
}
