/*
 * Completes an e-mail change when the logged-in user follows the confirmation link. The process
 * UUID is read from the session, its ticket is loaded from the repository, and the new address is
 * taken from the ticket's attributes. The address is then written to the user, saved and audited,
 * and the ticket is deleted. This happens only when the user is not anonymous and owns the ticket;
 * every other case redirects to the invalid-confirmation message. All dependencies arrive through
 * setter injection.
 */
package com.dravanix.webui.controller.process.email;

import com.dravanix.model.IProcessTicket;
import com.dravanix.model.IUser;
import com.dravanix.server.persistence.ticket.IProcessTicketRepository;
import com.dravanix.service.FindLoggedInUserService;
import com.dravanix.service.user.SaveUserService;
import com.dravanix.user.domain.user.application.AuditAccountChanged;
import com.dravanix.util.SecurityUtil;
import com.dravanix.webui.controller.MessageController;
import com.dravanix.webui.controller.process.BaseProcessController;
import com.dravanix.webui.util.RedirectUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("webui/confirmNewEmail.html")
@Log4j2
public class ConfirmNewEmailController extends BaseProcessController {

	/**
	 * Attribute key under which the ticket stores the new address; emailOf reads only this entry.
	 */
	private static final String TICKET_ATTRIBUTE_KEY_EMAIL = "email";

	private SaveUserService saveUserService;

	private FindLoggedInUserService findLoggedInUserService;

	private IProcessTicketRepository processTicketRepository;

	private AuditAccountChanged auditAccountChanged;

	@GetMapping
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) {
		IUser user = this.findLoggedInUserService.findLoggedInUser();
		final boolean anonymousUser = SecurityUtil.isAnonymousUser(user);

		String uuid = getProcessUUIDFromSession(request);
		// The base class handles an expired process, and the request ends here. An empty UUID
		// skips this check and loads no ticket, so it falls through to the invalid message.
		if (StringUtils.isNotEmpty(uuid) && handleIfProcessExpired(uuid, request, response)) {
			return;
		}

		IProcessTicket processTicket = StringUtils.isEmpty(uuid) ? null : this.processTicketRepository.findByUuid(uuid);
		final String newEmail = emailOf(processTicket);
		// isOwnedBy runs last, so its warning is logged only for a real, non-anonymous user whose
		// ticket carries an address.
		if (user != null && !anonymousUser && newEmail != null && isOwnedBy(processTicket, user)) {
			// The old address is kept before the overwrite so the audit entry can record both
			// values.
			final String oldEmail = user.getEmail();
			user.setEmail(newEmail);
			saveUserService.saveUser(user);
			auditAccountChanged.emailChanged(oldEmail, newEmail);
			// The ticket is deleted only after the save and the audit, so if saving throws, the
			// ticket remains.
			this.processService.deleteProcessTicket(uuid);
			RedirectUtil.redirectToMessagePage(request, response, MessageController.Message.CONFIRM_NEW_EMAIL, "/login");
		} else {
			RedirectUtil.redirectToMessagePage(request, response, MessageController.Message.CONFIRM_NEW_EMAIL_INVALID, "/login");
		}
	}

	/**
	 * Returns null for a missing ticket, a missing attribute map or a map without the email key;
	 * the caller treats all of these as invalid.
	 */
	private static String emailOf(IProcessTicket processTicket) {
		if (processTicket == null) {
			return null;
		}
		Map<String, String> attributes = processTicket.getProcessTicketAttributes();
		return attributes == null ? null : attributes.get(TICKET_ATTRIBUTE_KEY_EMAIL);
	}

	/**
	 * A ticket counts as owned only when its user UUID is non-null and equal to the user's; a
	 * ticket without a user UUID is always rejected.
	 */
	private static boolean isOwnedBy(IProcessTicket processTicket, IUser user) {
		final boolean owned = processTicket != null &&
				processTicket.getUserUuid() != null &&
				processTicket.getUserUuid().equals(user.getUuid());
		if (!owned) {
			log.warn("Rejected e-mail confirmation: process ticket is not owned by user [{}]", user.getUuid());
		}
		return owned;
	}

	@Autowired
	public void setFindLoggedInUserService(FindLoggedInUserService findLoggedInUserService) {
		this.findLoggedInUserService = findLoggedInUserService;
	}

	@Autowired
	public void setSaveUserService(SaveUserService saveUserService) {
		this.saveUserService = saveUserService;
	}

	@Autowired
	public void setProcessTicketRepository(IProcessTicketRepository processTicketRepository) {
		this.processTicketRepository = processTicketRepository;
	}

	@Autowired
	public void setAuditAccountChanged(AuditAccountChanged auditAccountChanged) {
		this.auditAccountChanged = auditAccountChanged;
	}
}
