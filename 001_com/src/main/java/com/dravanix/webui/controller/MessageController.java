/*
 * Renders a general message page whose content arrives as an encrypted token in the query
 * parameter m. encode turns a MessageView into JSON, encrypts it with AES-GCM under a key created
 * when the class loads, and URL-encodes the result. handleRequestInternal reverses this through
 * decode. decode falls back to the page-not-found message when the token is missing, fails to
 * decrypt or parse, or carries a link whose scheme is not allowed. A request whose referer is the
 * message page itself is sent to the login page instead.
 */
package com.dravanix.webui.controller;

import com.dravanix.util.CryptoUtil;
import com.dravanix.webui.util.RedirectUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;
import org.springframework.web.util.UriUtils;

import tools.jackson.databind.json.JsonMapper;

@Controller
@RequestMapping("webui/message.html")
@Log4j2
public class MessageController extends AbstractController {

	/**
	 * Query parameter under which the output of encode is read back.
	 */
	public static final String MESSAGE_PARAM_NAME = "m";

	private static final String MESSAGE_TOKEN_ALGORITHM = "AES/GCM/NoPadding";

	private static final int MESSAGE_TOKEN_IV_LENGTH_BYTES = 12;

	private static final int MESSAGE_TOKEN_TAG_LENGTH_BITS = 128;

	/**
	 * Smallest possible token: the 12 IV bytes plus the 16-byte GCM tag (128 / 8), so 28 bytes
	 * even for an empty plaintext.
	 */
	private static final int MESSAGE_TOKEN_MIN_LENGTH_BYTES =
			Math.addExact(MESSAGE_TOKEN_IV_LENGTH_BYTES, MESSAGE_TOKEN_TAG_LENGTH_BITS / 8);

	private static final Set<String> OK_LINK_SCHEMES = Set.of("http", "https");

	private static final JsonMapper OBJECT_MAPPER = JsonMapper.builder().build();

	private static final SecureRandom SECURE_RANDOM = new SecureRandom();

	/**
	 * Held only in this static field, so a token can be decrypted only while the key that produced
	 * it is still loaded.
	 */
	private static final SecretKey SECRET_KEY = CryptoUtil.getInstance().generateRandomAESKey(256);

	public static String encode(MessageView messageView) {
		try {
			// The order is JSON, then encryption to URL-safe Base64, then URL encoding. Any
			// failure, including a serialization error, is rethrown unchecked.
			return UriUtils.encode(encryptMessage(OBJECT_MAPPER.writeValueAsString(messageView)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("Could not encode message parameter", e);
		}
	}

	@Override
	@RequestMapping
	public ModelAndView handleRequestInternal(HttpServletRequest httpServletRequest,
											  HttpServletResponse httpServletResponse) throws Exception {
		// Checked before anything else, so a request coming from the message page goes to login
		// instead of showing another message.
		if (comingFromMessagePage(httpServletRequest)) {
			RedirectUtil.redirectToPage(httpServletRequest, httpServletResponse, "/login");
			return null;
		}

		// A missing parameter and an undecodable one both end as DEFAULT_MESSAGE, so the view
		// always gets a message.
		MessageView messageView = Optional.ofNullable(httpServletRequest.getParameter(MESSAGE_PARAM_NAME))
				.map(this::decode)
				.orElse(MessageView.DEFAULT_MESSAGE);

		log.debug("Message controller called showing message");

		return new DRAVANIXModelAndView(this, "message", messageView);
	}

	private MessageView decode(String val) {
		try {
			// Undoes the URL encoding added in encode before the Base64 step in decryptMessage.
			String decoded = UriUtils.decode(val, StandardCharsets.UTF_8);
			String jsonString = decryptMessage(decoded);
			MessageView messageView = OBJECT_MAPPER.readValue(jsonString, MessageView.class);
			// A link that fails the check replaces the whole message with the default, not just
			// the link.
			return hasNavigableOkLink(messageView) ? messageView : MessageView.DEFAULT_MESSAGE;
		} catch (Exception e) {
			// Bad Base64, a short token, a failed tag check and malformed JSON all end here, and
			// the cause is not logged.
			log.debug("Discarding undecodable message parameter");
			return MessageView.DEFAULT_MESSAGE;
		}
	}

	/**
	 * Accepts a missing or blank link, a relative link not starting with "//", or an http(s) link;
	 * other schemes such as javascript: are rejected.
	 */
	private static boolean hasNavigableOkLink(MessageView messageView) {
		String okLink = messageView.getOkLink();
		if (okLink == null || okLink.isBlank()) {
			return true;
		}
		try {
			// Example: "/secumails/inbox" has no scheme and passes. "//host/x" has no scheme but
			// names a host, so it is refused. "JavaScript:x" lowercases to javascript and is
			// refused.
			String scheme = new URI(okLink).getScheme();
			if (scheme == null) {
				return !okLink.startsWith("//");
			}
			return OK_LINK_SCHEMES.contains(scheme.toLowerCase(Locale.ROOT));
		} catch (URISyntaxException e) {
			return false;
		}
	}

	private static String encryptMessage(String jsonString) throws GeneralSecurityException {
		// A fresh random 12-byte IV for every token, because GCM must not reuse an IV with the
		// same key.
		byte[] iv = new byte[MESSAGE_TOKEN_IV_LENGTH_BYTES];
		SECURE_RANDOM.nextBytes(iv);

		Cipher cipher = Cipher.getInstance(MESSAGE_TOKEN_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, SECRET_KEY, new GCMParameterSpec(MESSAGE_TOKEN_TAG_LENGTH_BITS, iv));
		byte[] encryptedBytes = cipher.doFinal(jsonString.getBytes(StandardCharsets.UTF_8));

		// The token layout is the IV followed by the ciphertext with its tag appended, which is
		// the order decryptMessage reads it back.
		byte[] tokenBytes = ByteBuffer.allocate(Math.addExact(iv.length, encryptedBytes.length))
				.put(iv)
				.put(encryptedBytes)
				.array();

		// The URL-safe alphabet without padding leaves out +, / and =.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);
	}

	private static String decryptMessage(String encryptedMessage) throws GeneralSecurityException {
		byte[] tokenBytes = Base64.getUrlDecoder().decode(encryptedMessage);
		// Rejects tokens too short to hold an IV and a tag before slicing, so the reads from the
		// buffer below cannot run past its end.
		if (tokenBytes.length < MESSAGE_TOKEN_MIN_LENGTH_BYTES) {
			throw new GeneralSecurityException("Message token is too short");
		}

		ByteBuffer buffer = ByteBuffer.wrap(tokenBytes);
		byte[] iv = new byte[MESSAGE_TOKEN_IV_LENGTH_BYTES];
		buffer.get(iv);
		// Everything after the first 12 bytes is ciphertext plus tag.
		byte[] encryptedBytes = new byte[buffer.remaining()];
		buffer.get(encryptedBytes);

		Cipher cipher = Cipher.getInstance(MESSAGE_TOKEN_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, SECRET_KEY, new GCMParameterSpec(MESSAGE_TOKEN_TAG_LENGTH_BITS, iv));
		// doFinal throws when the tag does not verify, so an altered token never yields plaintext.
		byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

		return new String(decryptedBytes, StandardCharsets.UTF_8);
	}

	private boolean comingFromMessagePage(HttpServletRequest httpServletRequest) {
		String referer = httpServletRequest.getHeader("referer");

		// A plain substring check on the referer header. A missing header counts as not coming
		// from the message page.
		return referer != null && referer.contains("/webui/message.html");
	}

	/**
	 * Only the ordinal reaches the view through MessageView.type, so reordering these constants
	 * changes the numbers the page receives.
	 */
	private enum MessageType {
		SUCCESS, NOTICE, WARNING, ERROR
	}

	@Getter
	public enum Message {
		USER_ACTIVATION_SUCCESSFUL(MessageType.SUCCESS, "message.title.activation.successful", "message.text.activation.successful"),
		USER_ACTIVATION_INVALID_KEY(MessageType.ERROR, "message.title.activation.key.invalid", "message.text.activation.key.invalid"),
		CHANGE_PASSWORD_PROMPT_SEND(MessageType.SUCCESS, "change.password.prompt.send.title", "change.password.prompt.send.message"),
		CHANGE_PASSWORD_PROMPT_LOCKED(MessageType.ERROR, "change.password.prompt.locked.title", "change.password.prompt.locked.message"),
		LOGOUT_SUCCESSFUL(MessageType.SUCCESS, "logout.success.title", "logout.success.message"),
		CONFIRM_NEW_EMAIL_INVALID(MessageType.ERROR, "confirm.new.email.invalid.title", "confirm.new.email.invalid.message"),
		CONFIRM_NEW_EMAIL(MessageType.NOTICE, "confirm.new.email.successful.title", "confirm.new.email.successful.message"),
		PROCESS_LINK_EXPIRED(MessageType.ERROR, "process.link.expired.title", "process.link.expired.message"),
		FORCE_NEW_PASSWORD_SUCCESSFUL(MessageType.SUCCESS, "force.new.password.successful.title", "force.new.password.successful.message"),
		SIGNUP_DISABLED(MessageType.ERROR, "message.title.signUp.disabled", "message.text.signUp.disabled"),
		EXCEPTION_OCCURRED(MessageType.ERROR, "message.title.exception", "message.text.exception"),
		ANONYMOUS_SIGNUP_SUCCESSFUL(MessageType.SUCCESS, "message.title.signUp.anonymous.successful", "message.text.signUp.anonymous.successful"),
		SIGNUP_SUCCESSFUL(MessageType.SUCCESS, "message.title.signUp.successful", "message.text.signUp.successful"),
		RESET_PASSWORD_SUCCESSFUL(MessageType.SUCCESS, "reset.password.successful.title", "reset.password.successful.message"),
		REPORT_GENERATION_BUSY(MessageType.WARNING, "report.generation.busy.title", "report.generation.busy.message"),
		PAGE_NOT_FOUND(MessageType.ERROR, "message.title.404", "message.title.404");

		private final MessageType type;

		/**
		 * title: message key
		 */
		private final String title;

		/**
		 * message: message key
		 */
		private final String message;

		Message(MessageType type, String title, String message) {
			this.type = type;
			this.title = title;
			this.message = message;
		}
	}

	@Getter
	@NoArgsConstructor
	@AllArgsConstructor
	public static class MessageView {
		/**
		 * Fallback for every missing or rejected parameter, with an ok link to the inbox and no
		 * message variables.
		 */
		public static final MessageView DEFAULT_MESSAGE = MessageView.from(Message.PAGE_NOT_FOUND, "/secumails/inbox", List.of());

		/**
		 * Holds the MessageType ordinal set by from.
		 */
		int type;
		String title;
		String text;
		String okLink;
		List<String> messageVars;

		/**
		 * confirmationLink becomes okLink, which decode later checks with hasNavigableOkLink.
		 */
		public static MessageView from(Message message, String confirmationLink, List<String> messageVars) {
			return new MessageView(message.getType().ordinal(),
					message.getTitle(),
					message.getMessage(),
					confirmationLink,
					messageVars);
		}
	}
}
