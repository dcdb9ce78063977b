/*
 * A running process of a user, such as a password reset or a sign-up: its pages, its attributes
 * and when it expires.
 */
package com.dravanix.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IProcessTicket extends IEntity {

    String getUserUuid();

    long getExpirationTimestamp();

    List<String> getPageList();

    void setPageList(List<String> pageList);

    Map<String, String> getProcessTicketAttributes();

    void setProcessTicketAttributes(Map<String, String> processTicketAttributes);

    Set<IAuthenticationTicket> getAuthenticationTickets();

    void setAuthenticationTickets(Set<IAuthenticationTicket> authenticationTickets);

    boolean isPasswordResetProcess();

    void setPasswordResetProcess(boolean passwordResetProcess);
}
