/*
 * Entry point for process links. It reads the UUID from the "process" parameter, checks its format
 * and loads the ticket, then branches on the ticket's process type attribute. The two dataroom
 * invitation types are not tracked in the session: after an expiry check they redirect to the
 * login or dataroom signup page and carry the ticket UUID as a parameter. Every other type gets
 * the UUID stored in the session and moves on through redirectToNextStep. Every branch checks
 * expiry before it redirects.
 */
package com.dravanix.webui.controller.process;

import com.dravanix.model.IProcessTicket;
import com.dravanix.server.persistence.ticket.IProcessTicketRepository;
import com.dravanix.util.Assert;
import com.dravanix.util.LinkUtil;
import com.dravanix.util.ValidationUtil;
import com.dravanix.webui.util.RedirectUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Starts the process identified by the given process ticket uuid.
 *
 */
@Controller
@RequestMapping("webui/startProcess.html")
public class StartProcessController extends BaseProcessController{
	/**
	 * Name of the request parameter that carries the process ticket UUID.
	 */
	private static final String PARAM_PROCESS_UUID = "process";
	private IProcessTicketRepository processTicketRepository;
	
	@GetMapping    
	public ModelAndView handleRequestInternal(final HttpServletRequest req, final HttpServletResponse resp) {
		final String processUUID = req.getParameter(PARAM_PROCESS_UUID);
		// Malformed UUIDs are checked here, before any repository lookup happens.
		Assert.isTrue(ValidationUtil.isValidUUID(processUUID), "Invalid process UUID");
		IProcessTicket ticket = processTicketRepository.findByUuid(processUUID);
		Assert.notNull(ticket, "Process ticket not found");
		Map<String, String> attributes = ticket.getProcessTicketAttributes();
		// An empty map makes the lookups below return null. The flow then falls through to the
		// session-tracked path.
		if(attributes == null) {
			attributes = Collections.emptyMap();
		}
		
		String processType = attributes.get("PROCESS_TYPE_ATTRIBUTE_NAME");
		// Calling equals on the constant means a null process type simply matches neither branch.
		if("DATAROOM_INVITATION_SAML_SIGN_UP".equals(processType)) {
			// the process is not tracked in the session, redirect straight to the login
			if(handleIfProcessExpired(processUUID, req, resp)) {
				return null;
			}
		
			// The login redirect carries the ticket UUID and a continue target. For example, a
			// DATAROOM attribute of "abc" gives continue "/securooms/dataroom/abc".
			RedirectUtil.redirectToPage(req, resp, 
					LinkUtil.buildUriWithParameters("/login", Map.of(
							"processTicket", processUUID,
							"continue", "/securooms/dataroom/" + attributes.get("DATAROOM")
						)));
			
			return null;
		} else if("DATAROOM_INVITATION_SIGN_UP".equals(processType)) {
			if(handleIfProcessExpired(processUUID, req, resp)) {
				return null;
			}
			
			RedirectUtil.redirectToPage(req, resp, 
					LinkUtil.buildUriWithParameters("/dataroom-signup", Map.of("processTicket", processUUID)));
			
			return null;
		}

		// The expiry check comes before the session write, so an expired ticket is never
		// registered in the session.
		if(handleIfProcessExpired(processUUID, req, resp)) {
			return null;
		}

		// register uuid in session.
		req.getSession().setAttribute(PROCESS_TICKET_UUID_ATTRIBUTE_NAME, processUUID);
		// The getSession() call above creates a session if none exists. redirectToNextStep depends
		// on that, because it reads the UUID through getSession(false).
		return redirectToNextStep(req, resp);
    }

	/**
	 * Setter injection of the repository used to load the ticket above.
	 */
	@Autowired
	public void setProcessTicketRepository(IProcessTicketRepository processTicketRepository) {
		this.processTicketRepository = processTicketRepository;
	}

    
}
