/*
 * Operations on process tickets addressed by uuid: deleting, checking expiry, advancing a step,
 * reading an attribute, and finishing tickets of one type for a user.
 */
package com.dravanix.service;

public interface IProcessService {

    void deleteProcessTicket(final String uuid);

    boolean isProcessExpired(final String uuid);

    String nextProcessStep(final String uuid, final String messageCode);

    String getProcessAttribute(final String uuid, final String messageCode);

    void finishProcessTicketsOfTypeForUser(String uuid, String processTicketType);
}
