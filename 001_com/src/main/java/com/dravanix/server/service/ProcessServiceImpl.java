/*
 * Exposes process and process-ticket operations behind Spring Security method checks and passes
 * each call unchanged to the process manager. Every method requires the ROLE_ANONYMOUS authority.
 * Ticket deletion and finishing a user's tickets also run the named permission checker on their
 * uuid argument through the authz bean.
 */
package com.dravanix.server.service;

import com.dravanix.server.manager.process.IProcessManager;
import com.dravanix.service.IProcessService;
import com.dravanix.util.Assert;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;

/**
 * Delegates {@link IProcessService} to {@link IProcessManager}.
 */
@Component("processService")
@RequiredArgsConstructor
public class ProcessServiceImpl implements IProcessService {

	/**
	 * Set through the Lombok-generated constructor, so Spring injects it once and it is never
	 * reassigned.
	 */
	private final IProcessManager processManager;

	@Override
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS') AND @authz.checkParam(#processTicketUUID, 'processTicketPermissionChecker')")
	public void deleteProcessTicket(String processTicketUUID) {
		// Only deletion validates its argument here; a null or empty uuid fails before the manager
		// is reached.
		Assert.notNullOrEmpty(processTicketUUID, "Process ticket must not be null or empty!");

		processManager.deleteProcessTicket(processTicketUUID);
	}

	@Override
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
	public boolean isProcessExpired(String processUUID) {
		return processManager.isProcessExpired(processUUID);
	}

	@Override
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
	public String nextProcessStep(String processUUID, String currentStepURL) {
		return processManager.nextProcessStep(processUUID, currentStepURL);
	}

	@Override
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
	public String getProcessAttribute(String processUUID, String key) {
		return processManager.getProcessAttribute(processUUID, key);
	}

	@Override
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS') AND @authz.checkParam(#userUuid, 'accessUserPermissionChecker')")
	public void finishProcessTicketsOfTypeForUser(String userUuid, String processTicketType) {
		processManager.finishProcessTicketsOfTypeForUser(userUuid, processTicketType);
	}
}
