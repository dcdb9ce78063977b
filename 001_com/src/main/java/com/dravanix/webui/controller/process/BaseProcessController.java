/*
 * Shared logic for controllers that lead a user through a multi-step process tied to a process
 * ticket. The ticket UUID is kept in the HTTP session under PROCESS_TICKET_UUID_ATTRIBUTE_NAME,
 * and every helper here reads it from there. redirectToNextStep first checks expiry, then asks
 * processService for the next URL based on the current resource path. It either redirects to that
 * URL or, when no step remains, deletes the ticket. All outcomes are written to the response
 * directly, so the step methods return a null ModelAndView.
 */
package com.dravanix.webui.controller.process;

import com.dravanix.server.util.RequestUtil;
import com.dravanix.service.IProcessService;
import com.dravanix.webui.controller.MessageController;
import com.dravanix.webui.util.RedirectUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.servlet.ModelAndView;

/**
 * Baseclass for all controllers that process a process ticket.
 * 
 */
public abstract class BaseProcessController {
	/**
	 * Session key for the ticket UUID. StartProcessController writes it, and the getters here read
	 * it.
	 */
	public static final String PROCESS_TICKET_UUID_ATTRIBUTE_NAME = "process.ticket.uuid";

	/**
	 * Injected by Spring. The Lombok setter lets the service be replaced outside the container.
	 */
	@Autowired
	@Qualifier("processService")
	@Setter
	protected IProcessService processService;

	/**
	 * Marks the processTicket in the provided session as finished. <br>
	 * If no process ticket uuid is stored in the session, nothing happens.
	 * 
	 * @param session
	 */
	protected void finishCurrentProcess(HttpSession session) {
		// The instanceof test also rules out null, so a session without a ticket leaves the
		// process service untouched. The session argument itself must be non-null.
		Object processUUID = session.getAttribute(PROCESS_TICKET_UUID_ATTRIBUTE_NAME);
		if (processUUID instanceof String) {
			processService.deleteProcessTicket((String) processUUID);
		}
	}

	/**
	 * Gets the uuid of the processTicket for this session. <br>
	 * If there is no processTicket for this session, null is returned.
	 *
	 * @param req
	 * @return processUUID of this session.
	 */
	protected String getProcessUUIDFromSession(final HttpServletRequest req) {
		// getSession(false) never creates a session, so callers need a session that already
		// exists. The result is null when no ticket was registered.
		return (String) req.getSession(false).getAttribute(PROCESS_TICKET_UUID_ATTRIBUTE_NAME);
	}

	/**
	 * This method allows access to custom attributes of a processTicket based on the attributeName.
	 */
	protected String getProcessTicketAttributeValueFromSession(HttpServletRequest req, String attributeName) {
		String processTicketUUID = getProcessUUIDFromSession(req);
		// The UUID, possibly null, goes straight to processService. The service decides what a
		// missing ticket yields.
		return processService.getProcessAttribute(processTicketUUID, attributeName);
	}

	/**
	 * Moves to the next step in the process.
	 * 
	 * @param req
	 * @param resp
	 * @return
	 */
	protected ModelAndView redirectToNextStep(final HttpServletRequest req, final HttpServletResponse resp) {
		String processTicketUUID = getProcessUUIDFromSession(req);
		// The current resource path tells processService which step the user is on, so it can
		// choose the one that follows.
		String resourcePath = extractResourcePathFromRequest(req);
		// check if process is expired
		if (handleIfProcessExpired(processTicketUUID, req, resp)) {
			return null;
		}
		String nextProcessUrl = processService.nextProcessStep(processTicketUUID, resourcePath);

		// isEmpty treats both null and "" as the end of the process.
		if (StringUtils.isEmpty(nextProcessUrl)) {
			// no further step, the process is finished
			finishCurrentProcess(req.getSession(false));
			// When the process finishes, the ticket is deleted and this method writes no redirect.
			return null;
		}
		doRedirectToNextPage(req, resp, nextProcessUrl);
		// The response already holds the redirect, so no view is returned.
		return null;
	}

	/**
	 * Checks if process is expired.<br>
	 * If yes, a message page is shown.
	 * 
	 * @param processTicketUUID
	 * @param req
	 * @param resp
	 * @return If process is expired.
	 */
	protected boolean handleIfProcessExpired(final String processTicketUUID, final HttpServletRequest req,
			final HttpServletResponse resp) {
		boolean isProcessExpired = processService.isProcessExpired(processTicketUUID);
		if (isProcessExpired) {
			// After the expired-link message, the browser is sent on to the logout path, ending
			// the session.
			doRedirectToMessagePage(req, resp, MessageController.Message.PROCESS_LINK_EXPIRED, "/j_spring_security_logout");
		}
		return isProcessExpired;
	}

	/**
	 * Redirects the browser to a message page.
	 * After viewing the message the browser is redirected to the given destination.
	 * 
	 * @param req
	 * @param resp
	 * @param message
	 * 
	 * @param destinationAfterSeenMessageId
	 *            the page to open after the message was displayed
	 * 
	 */
	protected void doRedirectToMessagePage(final HttpServletRequest req, final HttpServletResponse resp,
			final MessageController.Message message, final String destinationAfterSeenMessageId) {
		RedirectUtil.redirectToMessagePage(req, resp, message, destinationAfterSeenMessageId);
	}

	/**
	 * Simply redirects the browser to the given page.
	 * 
	 * @param req
	 * @param resp
	 * @param nextProcessURL
	 */
	protected void doRedirectToNextPage(final HttpServletRequest req, final HttpServletResponse resp,
			final String nextProcessURL) {
		RedirectUtil.redirectToPage(req, resp, nextProcessURL);
	}

	protected String extractResourcePathFromRequest(final HttpServletRequest req) {
		// Overridable, so a subclass can change which path is reported to nextProcessStep as the
		// current step.
		return RequestUtil.getResourcePath(req, true, true);
	}

}
