/*
 * Holds the role list that decides who may change SecuForm recipients, shared by the sender and
 * creator notification classes in this package.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.model.IUser;

import java.util.List;

/**
 * Centralizes the SecuForms roles that are allowed to change SecuForm recipients.
 */
final class SecuFormRecipientEditors {

	static final List<String> ROLES = List.of("ROLE_SECUFORMS");

	private SecuFormRecipientEditors() {
	}

	/**
	 * Null users never qualify.
	 */
	static boolean canChangeRecipients(IUser user) {
		return user != null && ROLES.stream().anyMatch(user::isMemberOfRole);
	}

}
