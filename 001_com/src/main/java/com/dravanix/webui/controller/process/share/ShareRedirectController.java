/*
 * Resolves a share link, given as the mail parameter, to a download page. A logged-in user who is
 * already a recipient goes straight to that delivery's download. Otherwise, when the share's
 * security level is 0 and anonymous downloads are enabled in configuration, the shared anonymous
 * account is made a recipient on first use and its delivery is opened. In every remaining case the
 * visitor is sent to a prompt asking for an e-mail address. The delivery service does the lookups
 * and the recipient insertion.
 */
package com.dravanix.webui.controller.process.share;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IUser;
import com.dravanix.service.DeliveryReference;
import com.dravanix.service.FindLoggedInUserService;
import com.dravanix.service.IDeliveryService;
import com.dravanix.service.user.FindUserByUsernameService;
import com.dravanix.util.Assert;
import com.dravanix.util.LogMaskingUtil;
import com.dravanix.util.SecurityUtil;
import com.dravanix.util.ValidationUtil;
import com.dravanix.webui.util.RedirectUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.util.UriUtils;

/**
 * This will redirect the user to the download secure mail page.
 */

@Controller
@Log4j2
@RequestMapping("deliveryshare/shareRedirect.html")
public class ShareRedirectController {

	/**
	 * Name of the request parameter that holds the share UUID.
	 */
	private static final String MAIL_UUID_PARAM = "mail";

	private final IDeliveryService deliveryService;

	private final FindUserByUsernameService findUserByUsernameService;

	private final IConfigManager configManager;

	private final FindLoggedInUserService findLoggedInUserService;

	public ShareRedirectController(
			@Qualifier("deliveryService") IDeliveryService deliveryService,
			FindUserByUsernameService findUserByUsernameService,
			IConfigManager configManager,
			FindLoggedInUserService findLoggedInUserService) {
		this.deliveryService = deliveryService;
		this.findUserByUsernameService = findUserByUsernameService;
		this.configManager = configManager;
		this.findLoggedInUserService = findLoggedInUserService;
	}

	/**
	 * Delivers the share to the given address. Any failure is wrapped in an IllegalStateException,
	 * and both its message and the debug log carry only the masked address.
	 */
	private void addRecipient(final String senderAddress, final String uuid) {
		Assert.notNullOrEmpty(senderAddress, "Recipient must not be null to deliver");
		try {
			deliveryService.deliver(uuid, senderAddress);
			log.debug("Added recipient [{}] to share [{}]", LogMaskingUtil.anonymizeEmail(senderAddress), uuid);
		} catch (Exception e) {
			throw new IllegalStateException("Can not add recipient " + LogMaskingUtil.anonymizeEmail(senderAddress) + " to share " + uuid, e);
		}
	}

	@GetMapping
	public void redirectLoggedInUser(final HttpServletRequest req, final HttpServletResponse resp,
									 @RequestParam(value = MAIL_UUID_PARAM) final String deliveryShareUuid) {

		// Rejects anything not shaped like a UUID before it reaches the delivery service or a
		// redirect path.
		Assert.isTrue(ValidationUtil.isValidUUID(deliveryShareUuid), "Share uuid must be a UUID");
		final IUser user = this.findLoggedInUserService.findLoggedInUser();
		DeliveryReference delivery = null;
		// Anonymous visitors skip the per-user lookup, so delivery stays null and they always take
		// the else branch.
		if (!SecurityUtil.isAnonymousUser(user)) {
			delivery = this.deliveryService.findDeliveryFromShareByLoggedInUser(deliveryShareUuid);
		}

		// Fetched on every request, though it is used only when no delivery with a recipient was
		// found.
		final int deliveryShareSecurityLevel = this.deliveryService.findSecurityLevelOfDeliveryShare(deliveryShareUuid);

		//Logged-in user has delivery
		if (delivery != null && delivery.hasRecipient()) {
			// Reached only when the logged-in user's delivery exists and has a recipient; the
			// delivery UUID is encoded before it is placed in the path.
			RedirectUtil.redirectToPage(req, resp, "/download/" + UriUtils.encodeQuery(delivery.uuid(), StandardCharsets.UTF_8.name()));
		} else {
			// check security level and if anonymous downloads are enabled
			if (deliveryShareSecurityLevel == 0 && Boolean.TRUE.equals(this.configManager.findValueBoolean("dravanix.download.level.1.anonymous"))) {
				// add the anonymous user as recipient if not present yet
				final IUser anonymousUser = this.findUserByUsernameService.findUserByUsername("anonymoususer");
				// Boolean.TRUE.equals treats a missing config value as disabled. The anonymous
				// account is looked up by its fixed username, and its delivery for this share is
				// checked first, so repeated visits do not add it again.
				DeliveryReference anonymousDelivery = this.deliveryService.findDeliveryByDeliveryShareUuidAndRecipient(deliveryShareUuid, anonymousUser);
				if (anonymousDelivery == null) {
					// On the first anonymous visit, the account's address is added as recipient
					// and the delivery is read back. The assertion fails the request if the
					// insertion left no delivery.
					addRecipient(anonymousUser.getAddress(), deliveryShareUuid);
					anonymousDelivery = this.deliveryService.findDeliveryByDeliveryShareUuidAndRecipient(deliveryShareUuid, anonymousUser);
					Assert.notNull(anonymousDelivery, "No delivery found for anonymous recipient. " +
							"Anonymous recipient could not be added to deliveryShare.");
				}
				// Unlike the logged-in branch, the delivery UUID goes into a query parameter
				// rather than a path segment.
				RedirectUtil.redirectToPage(req, resp, "/secumails/download?deliveryUuid=" + anonymousDelivery.uuid());
			} else {
				//anonymous download not possible: ask for the recipient's e-mail
				RedirectUtil.redirectToPage(req, resp, "/secumails/download-email-prompt/" + deliveryShareUuid);
			}
		}
	}
}
