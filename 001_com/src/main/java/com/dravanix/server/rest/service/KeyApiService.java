/*
 * Exposes the REST endpoints under /api/2/key for end-to-end encryption keys: registering, locking
 * and reading the logged-in user's key pair, looking up other users' public keys, and creating,
 * listing and deleting access descriptors that tie an access key and a public key hash to an
 * accessible item. Each handler is guarded by a Spring Security PreAuthorize expression. It
 * unpacks the request wrapper, delegates to an injected manager, handler or service, and maps the
 * domain result back into REST wrapper objects. Collaborators are set once through autowired
 * setters, and no request state is kept between calls. Responses carrying private key material get
 * no-store cache headers, and a missing user or lookup result gives an empty wrapper rather than
 * an error.
 */
package com.dravanix.server.rest.service;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.dto.KeyPairDTO;
import com.dravanix.dto.rest.AccessDescriptorREST;
import com.dravanix.dto.rest.AccessDescriptorWithEmailREST;
import com.dravanix.dto.rest.KeyPairREST;
import com.dravanix.dto.rest.PrivateKeyREST;
import com.dravanix.dto.rest.PublicKeyREST;
import com.dravanix.dto.rest.wrapper.AccessDescriptorRESTListWrapper;
import com.dravanix.dto.rest.wrapper.AccessDescriptorRESTWrapper;
import com.dravanix.dto.rest.wrapper.AccessDescriptorWithEmailRESTWrapper;
import com.dravanix.dto.rest.wrapper.KeyPairRESTWrapper;
import com.dravanix.dto.rest.wrapper.PrivateKeyRESTWrapper;
import com.dravanix.dto.rest.wrapper.PublicKeyRESTWrapper;
import com.dravanix.e2ee.domain.secupass.application.ResetSecuPassXService;
import com.dravanix.e2ee.domain.secupass.model.SecuPassDomainErrorCode;
import com.dravanix.e2ee.domain.secupass.model.SecuPassError;
import com.dravanix.e2ee.domain.secupass.model.SecuPassErrorCode;
import com.dravanix.exception.CannotChangeKeyPairException;
import com.dravanix.model.IAccessDescriptor;
import com.dravanix.model.IUser;
import com.dravanix.model.rest.DRAVANIXAccessDescriptor;
import com.dravanix.model.rest.DRAVANIXAccessDescriptorWithEmail;
import com.dravanix.model.rest.wrapper.DRAVANIXAccessDescriptorListWrapper;
import com.dravanix.model.rest.wrapper.DRAVANIXAccessDescriptorWithEmailWrapper;
import com.dravanix.model.rest.wrapper.DRAVANIXAccessDescriptorWrapper;
import com.dravanix.model.rest.wrapper.DRAVANIXPrivateKeyWrapper;
import com.dravanix.model.rest.wrapper.DRAVANIXPublicKeyWrapper;
import com.dravanix.secumails.domain.accessDescriptor.application.RegisterKeyPair;
import com.dravanix.secumails.domain.delivery.model.AccessDescriptorDTO;
import com.dravanix.secumails.domain.delivery.model.AccessDescriptorWithEmailDTO;
import com.dravanix.server.manager.encryption.IEncryptionManager;
import com.dravanix.server.manager.encryption.UploadedAccessDescriptor;
import com.dravanix.server.manager.key.IKeyManager;
import com.dravanix.server.manager.key.KeyManagerImpl;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.user.FindUserByUsername;
import com.dravanix.server.rest.ApiService;
import com.dravanix.user.domain.user.application.AccessDescriptorByEMailHandler;
import com.dravanix.user.domain.user.application.AccessDescriptorHandler;
import com.dravanix.user.domain.user.application.PendingAccessDescriptorsAggregator;
import com.dravanix.user.domain.user.application.PublicKeyExtractor;
import com.dravanix.user.domain.user.infrastructure.PublicKeyInformation;

import io.vavr.control.Either;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@Log4j2
@RestController("keyApiService")
@RequestMapping("/api/2/key")
public class KeyApiService extends ApiService {

	/**
	 * Path segments appended to the class-level /api/2/key mapping, so KEYPAIR_KEY_API plus
	 * "/lock" resolves to /api/2/key/keypair/lock.
	 */
	private static final String PUBLIC_KEY_API = "/public";
	private static final String PRIVATE_KEY_API = "/private";
	private static final String KEYPAIR_KEY_API = "/keypair";
	private static final String ACCESS_API = "/access";

	private FindLoggedInUser findLoggedInUser;

	private FindUserByUsername findUserByUsername;


	/**
	 * Declared as the interface, but setKeyManager accepts only KeyManagerImpl, so the injected
	 * bean must be that concrete class.
	 */
	private IKeyManager keyManager;

	/**
	 * Injected by the bean name "encryptionManager" through the qualifier on its setter, so
	 * another IEncryptionManager bean cannot take its place.
	 */
	private IEncryptionManager encryptionManager;

	private PublicKeyExtractor publicKeyExtractor;

	private AccessDescriptorHandler accessDescriptorHandler;

	private AccessDescriptorByEMailHandler accessDescriptorByEMailHandler;

	private PendingAccessDescriptorsAggregator pendingAccessDescriptorsAggregator;

	private RegisterKeyPair registerKeyPair;

	private ResetSecuPassXService resetSecuPassXService;


	/**
	 * Requires both the UI user role and the secupass configuration group; the order of the two
	 * checks in the expression does not change the result.
	 */
	@PreAuthorize("hasAuthority('ROLE_UI_USER') and hasAuthority('config.group.secupass')")
	@PostMapping(value = KeyApiService.KEYPAIR_KEY_API, consumes = MediaType.APPLICATION_JSON_VALUE)
	public void addKeypairToLoggedInUser(@RequestBody final KeyPairRESTWrapper keyPairRESTWrapper) throws CannotChangeKeyPairException {
		KeyPairREST keyPairREST = keyPairRESTWrapper.getKeyPair();
		// Spring's Assert throws IllegalArgumentException when the wrapper holds no key pair; the
		// encrypted private key, public key and salt inside it are not checked here and go
		// unchanged into the DTO.
		Assert.notNull(keyPairREST, "key pair must be defined.");
		KeyPairDTO keyPairDTO = new KeyPairDTO(
				keyPairREST.getEncryptedPrivateKey(),
				keyPairREST.getPublicKey(),
				keyPairREST.getSalt());
		// Registration always targets the logged-in user; the body carries no user identifier, so
		// one caller cannot register keys for another.
		this.registerKeyPair.registerKeyPairForLoggedInUser(keyPairDTO);
	}

	@PreAuthorize("hasAuthority('config.group.secupass') and hasAuthority('ROLE_UI_USER')")
	@PostMapping(value = KeyApiService.KEYPAIR_KEY_API + "/lock", consumes = MediaType.APPLICATION_JSON_VALUE)
	public void lockPublicKeyForLoggedInUser(@RequestBody final KeyPairRESTWrapper newKeyPairRESTWrapper) {
		KeyPairREST keyPairREST = newKeyPairRESTWrapper.getKeyPair();
		// Only the public key of the submitted pair is used; any private key or salt in the body
		// is ignored.
		Assert.notNull(keyPairREST, "new key pair must be defined.");
		Assert.notNull(keyPairREST.getPublicKey(), "new Public Key must be defined.");

		// The encryption manager resolves the logged-in user itself; the DELETE on the same
		// /keypair/lock path undoes this lock.
		this.encryptionManager.lockPublicKeyForLoggedInUser(keyPairREST.getPublicKey());
	}

	@PreAuthorize("hasAuthority('config.group.secupass') and hasAuthority('ROLE_UI_USER')")
	@DeleteMapping(value = KeyApiService.KEYPAIR_KEY_API + "/lock")
	public void resetPublicKeyForLoggedInUser() {
		this.encryptionManager.resetPublicKeyLockForLoggedInUser();
	}


	/**
	 * Access is granted either to a submitter or sender whose create permission on the accessible
	 * uuid passes, or to a form-submitting session whose file or message check on that uuid
	 * passes.
	 */
	@PreAuthorize("(hasAnyAuthority('ROLE_SUBMITTER', 'ROLE_SENDER') AND @authz.checkParam(#uuid, 'accessDescriptorCreatePermissionChecker')) OR "
			+ "(@authz.checkParam(#uuid, 'isFileOrMessageForSecuFormFromSubmittingSessionPermissionChecker') OR "
			+ "@authz.checkParam(#uuid, 'isFileOrMessageForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker'))")
	@PostMapping(value = "/access/{uuid}/{userUuid}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	public DRAVANIXAccessDescriptorWrapper createAccessDescriptorByAccessibleUuid(
			@PathVariable final String uuid,
			@PathVariable final String userUuid,
			@RequestBody final AccessDescriptorRESTWrapper accessDescriptorWrapper) {
		// The body must contain an access descriptor; without one the getter calls on the next
		// line fail with a NullPointerException.
		final DRAVANIXAccessDescriptor accessDescriptor = accessDescriptorWrapper.getAccessDescriptor();
		// UUID.fromString throws IllegalArgumentException for either path value that is not a
		// valid UUID string, so a malformed request stops before anything is stored.
		final Optional<AccessDescriptorDTO> retrievedAccessDescriptor = this.accessDescriptorHandler.storeAccessDescriptorForUser(UUID.fromString(uuid), UUID.fromString(userUuid), accessDescriptor.getAccessKey(), accessDescriptor.getPublicKeyHash());
		// The wrapper is created before the check, so an empty Optional from the handler yields a
		// wrapper with no descriptor set rather than an error.
		final AccessDescriptorRESTWrapper wrapper = new AccessDescriptorRESTWrapper();
		if (retrievedAccessDescriptor.isPresent()) {
			final AccessDescriptorREST retrievedAccessDescriptorREST = new AccessDescriptorREST();
			// Both the uuid and the accessibleUuid of the response are filled from the stored
			// descriptor's accessibleUuid.
			retrievedAccessDescriptorREST.setUuid(retrievedAccessDescriptor.get().accessibleUuid().toString());
			retrievedAccessDescriptorREST.setAccessibleUuid(retrievedAccessDescriptor.get().accessibleUuid().toString());
			retrievedAccessDescriptorREST.setUserUuid(retrievedAccessDescriptor.get().userUuid().toString());
			retrievedAccessDescriptorREST.setAccessKey(retrievedAccessDescriptor.get().accessKey());
			retrievedAccessDescriptorREST.setPublicKeyHash(retrievedAccessDescriptor.get().publicKeyHash());
			wrapper.setAccessDescriptor(retrievedAccessDescriptorREST);
		}
		return wrapper;
	}

	/**
	 * Same permission rule as the user-uuid variant; the recipient here is named by the email
	 * query parameter instead of a path uuid.
	 */
	@PreAuthorize("(hasAnyAuthority('ROLE_SUBMITTER', 'ROLE_SENDER') AND @authz.checkParam(#uuid, 'accessDescriptorCreatePermissionChecker')) OR "
			+ "(@authz.checkParam(#uuid, 'isFileOrMessageForSecuFormFromSubmittingSessionPermissionChecker') OR "
			+ "@authz.checkParam(#uuid, 'isFileOrMessageForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker'))")
	@PostMapping(value = "/access/{uuid}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	public DRAVANIXAccessDescriptorWithEmailWrapper createAccessDescriptorByAccessibleUuidAndEMail(
			@PathVariable final String uuid,
			@RequestParam("email") final String email,
			@RequestBody final AccessDescriptorWithEmailRESTWrapper accessDescriptorWrapper) {
		final DRAVANIXAccessDescriptorWithEmail accessDescriptor = accessDescriptorWrapper.getAccessDescriptor();
		// The email is passed through unvalidated; only the accessible uuid is parsed, and a
		// malformed one throws IllegalArgumentException.
		final Optional<AccessDescriptorWithEmailDTO> retrievedAccessDescriptor = this.accessDescriptorByEMailHandler.storeAccessDescriptorForUser(
				UUID.fromString(uuid), email, accessDescriptor.getAccessKey(), accessDescriptor.getPublicKeyHash());
		final AccessDescriptorWithEmailRESTWrapper wrapper = new AccessDescriptorWithEmailRESTWrapper();

		// An empty Optional leaves the wrapper without a descriptor; a present one is copied field
		// by field, with the email in place of a user uuid.
		if (retrievedAccessDescriptor.isPresent()) {
			final AccessDescriptorWithEmailREST retrievedAccessDescriptorREST = new AccessDescriptorWithEmailREST();
			retrievedAccessDescriptorREST.setUuid(retrievedAccessDescriptor.get().accessibleUuid().toString());
			retrievedAccessDescriptorREST.setAccessibleUuid(retrievedAccessDescriptor.get().accessibleUuid().toString());
			retrievedAccessDescriptorREST.setUserEmail(retrievedAccessDescriptor.get().email());
			retrievedAccessDescriptorREST.setAccessKey(retrievedAccessDescriptor.get().accessKey());
			retrievedAccessDescriptorREST.setPublicKeyHash(retrievedAccessDescriptor.get().publicKeyHash());
			wrapper.setAccessDescriptor(retrievedAccessDescriptorREST);
		}
		return wrapper;
	}



	@PreAuthorize("hasAuthority('config.group.secupass') AND hasAnyAuthority('ROLE_SENDER','config.group.datarooms')")
	@PostMapping(value = KeyApiService.ACCESS_API + "/list", consumes = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	public void createAccessDescriptorsForLoggedInUser(
			@RequestBody final AccessDescriptorRESTListWrapper accessDescriptorListWrapper
	) {
		// Each uploaded item is reduced to its access key, public key hash and accessible uuid;
		// any uuid or user fields in the body are dropped, because ownership comes from the
		// logged-in user. A null descriptor list fails here.
		final List<UploadedAccessDescriptor> accessDescriptors = accessDescriptorListWrapper.getAccessDescriptors().stream()
				.map(descriptor -> new UploadedAccessDescriptor(descriptor.getAccessKey(), descriptor.getPublicKeyHash(),
						descriptor.getAccessibleUuid()))
				.toList();
		// Saved in one call for the whole list, in request order; an empty list maps to an empty
		// list and reaches the manager unchanged.
		this.encryptionManager.saveAccessDescriptorsForLoggedInUser(accessDescriptors);
	}

	/**
	 * The write-permission checker runs on the descriptor's own uuid, so a caller with the right
	 * roles still cannot delete another user's descriptor.
	 */
	@PreAuthorize("hasAuthority('config.group.secupass') AND hasAnyAuthority('ROLE_RECEIVER','ROLE_SENDER','config.group.datarooms') AND "
			+ "@authz.checkParam(#accessDescriptorUuid, 'accessDescriptorByUuidWritePermissionChecker')")
	@DeleteMapping(value = "/access/{accessDescriptorUuid}", produces = MediaType.APPLICATION_JSON_VALUE)
	public void deleteAccessDescriptor(@PathVariable final String accessDescriptorUuid) {
		this.encryptionManager.deleteAccessDescriptorByUuid(accessDescriptorUuid);
	}

	@PreAuthorize("hasAuthority('config.group.secupass') and hasAuthority('ROLE_UI_USER')")
	@DeleteMapping(value = KeyApiService.ACCESS_API + "/obsolete")
	public void deleteObsoleteAccessDescriptorsForLoggedInUser() {
		// Which descriptors count as obsolete is decided entirely by the encryption manager; this
		// endpoint takes no parameters.
		this.encryptionManager.removeObsoleteAccessDescriptorsForLoggedInUser();
	}

	@PreAuthorize("hasAuthority('ROLE_RECEIVER')")
	@GetMapping(value = KeyApiService.ACCESS_API)
	public DRAVANIXAccessDescriptorListWrapper findAccessDescriptors() {
		// The page number and size are fixed values passed straight to the manager; this endpoint
		// exposes no paging parameters.
		final int pageNr = 0;
		final int pageSize = -1;
		final List<IAccessDescriptor> accessDescriptorList = this.encryptionManager.findOldAccessDescriptorsOfLoggedInUser(pageNr, pageSize);
		// Declared as the DRAVANIX wrapper type but built as the REST list wrapper, which the method
		// returns.
		final DRAVANIXAccessDescriptorListWrapper wrapper = new AccessDescriptorRESTListWrapper();
		wrapper.setAccessDescriptors(KeyApiService.toAccessDescriptorRESTList(accessDescriptorList));
		return wrapper;
	}

	@PreAuthorize("hasAuthority('ROLE_RECEIVER')")
	@GetMapping(value = KeyApiService.ACCESS_API + "/{accessibleUuid}")
	public DRAVANIXAccessDescriptorWrapper findAccessDescriptorByAccessibleUuid(@PathVariable("accessibleUuid") final String uuid) {
		// The lookup is scoped to the logged-in user, so the same accessible uuid yields each
		// user's own descriptor.
		final IAccessDescriptor accessDescriptor = this.keyManager.findAccessDescriptorForAccessibleByAccessibleUuidAndLoggedInUser(uuid);
		// A missing descriptor makes Spring's Assert throw IllegalArgumentException with the uuid
		// in its message.
		Assert.notNull(accessDescriptor, "Access Descriptor for accessible [" + uuid + "] not found!");
		final AccessDescriptorREST accessDescriptorREST = KeyApiService.toAccessDescriptorREST(accessDescriptor);
		// Overwrites the accessibleUuid copied from the descriptor with the path value, so the
		// response always echoes the uuid that was requested.
		accessDescriptorREST.setAccessibleUuid(uuid);
		final AccessDescriptorRESTWrapper wrapper = new AccessDescriptorRESTWrapper();
		wrapper.setAccessDescriptor(accessDescriptorREST);
		return wrapper;
	}

	@PreAuthorize("hasAuthority('ROLE_UI_USER')")
	@GetMapping(value = KeyApiService.ACCESS_API + "/pending")
	@Deprecated(forRemoval = true)
	public DRAVANIXAccessDescriptorListWrapper findPendingAccessDescriptors() {
		// Marked for removal; the pending-with-email endpoint below is its successor and differs
		// only in which aggregator method fills the descriptors.
		final IUser loggedInUser = this.findLoggedInUser.findLoggedInUser();
		return this.wrapAccessDescriptors(this.pendingAccessDescriptorsAggregator.findAllFilledWithUserUuidAndEmail(loggedInUser));
	}

	@PreAuthorize("hasAuthority('ROLE_UI_USER')")
	@GetMapping(value = KeyApiService.ACCESS_API + "/pending-with-email")
	public DRAVANIXAccessDescriptorListWrapper findPendingAccessDescriptorsByEmail() {
		final IUser loggedInUser = this.findLoggedInUser.findLoggedInUser();
		// The aggregator fills pending descriptors by email only, unlike the deprecated variant,
		// which fills user uuid and email.
		return this.wrapAccessDescriptors(this.pendingAccessDescriptorsAggregator.findAllFilledWithEmail(loggedInUser));
	}

	/**
	 * Shared by both pending endpoints: it converts the descriptors and records their number as a
	 * "count" meta entry.
	 */
	private @NonNull DRAVANIXAccessDescriptorListWrapper wrapAccessDescriptors(List<IAccessDescriptor> pendingAccessDescriptors) {
		final List<DRAVANIXAccessDescriptor> accessDescriptors = KeyApiService.toAccessDescriptorRESTList(pendingAccessDescriptors);

		final DRAVANIXAccessDescriptorListWrapper wrapper = new AccessDescriptorRESTListWrapper();
		wrapper.setAccessDescriptors(accessDescriptors);
		// The count is stored as a string built by concatenation, so three descriptors give "3"
		// and an empty list gives "0".
		wrapper.addMeta("count", "" + accessDescriptors.size());

		return wrapper;
	}

	/**
	 * Maps each descriptor in order; an empty input gives an empty list, and Stream.toList returns
	 * a list that cannot be modified.
	 */
	private static List<DRAVANIXAccessDescriptor> toAccessDescriptorRESTList(final List<IAccessDescriptor> accessDescriptors) {
		return accessDescriptors.stream()
				.<DRAVANIXAccessDescriptor>map(KeyApiService::toAccessDescriptorREST).toList();
	}


	/**
	 * Copies all six fields verbatim, with no defaulting or null handling, so absent values stay
	 * null in the REST object.
	 */
	private static AccessDescriptorREST toAccessDescriptorREST(final IAccessDescriptor accessDescriptor) {
		final AccessDescriptorREST accessDescriptorREST = new AccessDescriptorREST();
		accessDescriptorREST.setUuid(accessDescriptor.getUuid());
		accessDescriptorREST.setUserUuid(accessDescriptor.getUserUuid());
		accessDescriptorREST.setUserEmail(accessDescriptor.getUserEmail());
		accessDescriptorREST.setAccessKey(accessDescriptor.getAccessKey());
		accessDescriptorREST.setPublicKeyHash(accessDescriptor.getPublicKeyHash());
		accessDescriptorREST.setAccessibleUuid(accessDescriptor.getAccessibleUuid());
		return accessDescriptorREST;
	}


	@PreAuthorize("hasAuthority('ROLE_UI_USER')")
	@GetMapping(value = KeyApiService.PRIVATE_KEY_API)
	public DRAVANIXPrivateKeyWrapper findPrivateKeyOfLoggedInUser(final HttpServletResponse response) {
		// The helper returns null when no user is logged in, and the wrapper then carries a null
		// private key instead of failing.
		final PrivateKeyREST privateKeyREST = KeyApiService.toPrivateKeyREST(this.findLoggedInUser.findLoggedInUser());
		final PrivateKeyRESTWrapper privateKeyRESTWrapper = new PrivateKeyRESTWrapper();
		privateKeyRESTWrapper.setPrivateKey(privateKeyREST);
		// The private key is sent encrypted, but the headers still stop browsers and intermediate
		// caches from keeping a copy of the response.
		KeyApiService.setNoStoreCacheHeaders(response);
		return privateKeyRESTWrapper;
	}

	/**
	 * Senders and submitters may look up any email; a form-submitting session may only look up an
	 * email that its checkers accept as a valid recipient.
	 */
	@PreAuthorize("hasAnyAuthority('ROLE_SUBMITTER', 'ROLE_SENDER') OR "
			+ "(@authz.checkParam(#email, 'isValidRecipientForSecuFormFromSubmittingSessionPermissionChecker') OR @authz.checkParam(#email, 'isValidRecipientForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker'))")
	@GetMapping(value = KeyApiService.PUBLIC_KEY_API + "/email/{email}", produces = MediaType.APPLICATION_JSON_VALUE)
	public DRAVANIXPublicKeyWrapper findPublicKeyByUserEmail(@PathVariable final String email) {
		final Optional<PublicKeyInformation> publicKeyInformation = this.publicKeyExtractor.findPublicKeyByUserEmail(email);
		return KeyApiService.getPublicKeyRESTWrapper(publicKeyInformation);
	}

	/**
	 * An empty Optional gives an empty wrapper. For a present value, the userId fills both uuid
	 * and userUuid, and an absent public key or hash becomes null in the REST object.
	 */
	private static PublicKeyRESTWrapper getPublicKeyRESTWrapper(final Optional<PublicKeyInformation> possiblePublicKeyInformation) {
		final PublicKeyRESTWrapper publicKeyRESTWrapper = new PublicKeyRESTWrapper();
		if (possiblePublicKeyInformation.isPresent()) {
			publicKeyRESTWrapper.setPublicKey(new PublicKeyREST(possiblePublicKeyInformation.get().getUserId()
					.toString(),
					possiblePublicKeyInformation.get().getUserId().toString(),
					possiblePublicKeyInformation.get().getPublicKey().orElse(null),
					possiblePublicKeyInformation.get().getPublicKeyHash().orElse(null),
					possiblePublicKeyInformation.get().getUserEmail()));
		}
		return publicKeyRESTWrapper;
	}

	@PreAuthorize("hasAnyAuthority('ROLE_SUBMITTER', 'ROLE_SENDER')")
	@GetMapping(value = KeyApiService.PUBLIC_KEY_API + "/username/{username}")
	public DRAVANIXPublicKeyWrapper findPublicKeyByUserUsername(@PathVariable final String username) {
		// No check follows the lookup; a null user is handled in getDravanixPublicKeyWrapperForUser
		// by returning an empty wrapper.
		final IUser user = this.findUserByUsername.findUserByUsername(username);
		return this.getDravanixPublicKeyWrapperForUser(user);
	}

	@PreAuthorize("hasAuthority('ROLE_SENDER')")
	@GetMapping(value = KeyApiService.PUBLIC_KEY_API + "/uuid/{uuid}", produces = MediaType.APPLICATION_JSON_VALUE)
	public DRAVANIXPublicKeyWrapper findPublicKeyByUserUuid(@PathVariable final String uuid) {
		// The uuid string is handed to the extractor as it is, without UUID parsing here, so any
		// parsing rules live in PublicKeyExtractor.
		final Optional<PublicKeyInformation> publicKeyInformation = this.publicKeyExtractor.findPublicKeyByUserId(uuid);
		return KeyApiService.getPublicKeyRESTWrapper(publicKeyInformation);
	}

	/**
	 * Besides the role-based users, a form-submitting session may read the public key of whoever
	 * it is logged in as.
	 */
	@PreAuthorize("hasAnyAuthority('ROLE_SUBMITTER', 'ROLE_SENDER', 'ROLE_UI_USER') OR @authz.checkMethod('isSecuFormSubmittingSessionPermissionChecker')")
	@GetMapping(value = KeyApiService.PUBLIC_KEY_API, produces = MediaType.APPLICATION_JSON_VALUE)
	public DRAVANIXPublicKeyWrapper findPublicKeyOfLoggedInUser() {
		final IUser user = this.findLoggedInUser.findLoggedInUser();
		return this.getDravanixPublicKeyWrapperForUser(user);
	}

	/**
	 * Shared by the username and logged-in lookups. A null user returns an empty wrapper;
	 * otherwise the user uuid fills both id fields, and the user's address becomes the email
	 * field.
	 */
	private DRAVANIXPublicKeyWrapper getDravanixPublicKeyWrapperForUser(final IUser user) {
		final PublicKeyRESTWrapper wrapper = new PublicKeyRESTWrapper();
		if (user == null) {
			return wrapper;
		}
		wrapper.setPublicKey(new PublicKeyREST(user.getUuid(), user.getUuid(), user.getPublicKey(), user.getPublicKeyHash(),
				user.getAddress()));
		return wrapper;
	}


	@ResponseBody
	@GetMapping(value = KeyApiService.KEYPAIR_KEY_API)
	@PreAuthorize("hasAuthority('ROLE_UI_USER')")
	public KeyPairRESTWrapper getKeyPairForLoggedInUser(final HttpServletResponse response) {
		// Returns the public key, encrypted private key and salt together. With no logged-in user
		// the helper returns null, and the wrapper then holds null.
		KeyPairREST keyPairREST = KeyApiService.toKeyPairREST(this.findLoggedInUser.findLoggedInUser());
		KeyApiService.setNoStoreCacheHeaders(response);
		return new KeyPairRESTWrapper(keyPairREST);
	}

	/**
	 * Returns null rather than throwing for a null user, so callers produce an empty payload.
	 */
	private static PrivateKeyREST toPrivateKeyREST(final IUser user) {
		if (user == null) {
			return null;
		}
		final PrivateKeyREST privateKeyREST = new PrivateKeyREST();
		privateKeyREST.setUuid(user.getUuid());
		privateKeyREST.setUserUuid(user.getUuid());
		privateKeyREST.setEncryptedPrivateKey(user.getPrivateKey());
		return privateKeyREST;
	}

	/**
	 * The salt comes from the SecuPass generation salt; the private key is returned in the form
	 * stored on the user.
	 */
	private static KeyPairREST toKeyPairREST(final IUser user) {
		if (user == null) {
			return null;
		}
		final KeyPairREST keyPairREST = new KeyPairREST();
		keyPairREST.setUuid(user.getUuid());
		keyPairREST.setPublicKey(user.getPublicKey());
		keyPairREST.setEncryptedPrivateKey(user.getPrivateKey());
		keyPairREST.setSalt(user.getSecuPassGenerationSalt());
		return keyPairREST;
	}

	private static void setNoStoreCacheHeaders(final HttpServletResponse response) {
		response.setHeader(HttpHeaders.CACHE_CONTROL, "no-store, max-age=0");
		response.setHeader(HttpHeaders.PRAGMA, "no-cache");
	}

	/**
	 * Only a user admin with the secupass group may call this, and both the reset-enabled checker
	 * and the user-access checker must accept the target uuid.
	 */
	@ResponseStatus(HttpStatus.OK)
	@DeleteMapping(value = KeyApiService.KEYPAIR_KEY_API + "/uuid/{userUuid}")
	@PreAuthorize("hasAuthority('config.group.secupass') AND hasAuthority('ROLE_USER_ADMIN') AND "
			+ "@authz.checkParam(#userUuid, 'accessSecuPassResetEnabledChecker') AND @authz.checkParam(#userUuid, 'accessUserPermissionChecker')")
	public void removeSecuPassForUser(@PathVariable final String userUuid) {
		// The service returns a vavr Either: the left side holds a SecuPassError and the right
		// side marks success with Void.
		Either<SecuPassError, ?> result = resetSecuPassXService.resetSecuPasses(userUuid);
		if (Result.hasSucceeded(result)) {
			// operation succeeded, no need to do anything else
			return;
		}
		SecuPassErrorCode errorCode = Result.getFailure(result).getReason();
		// A user without a SecuPass counts as already reset, so the DELETE still answers 200 and
		// stays idempotent.
		if (errorCode == SecuPassDomainErrorCode.SECU_PASS_V2_NOT_FOUND) {
			// no SecuPass to reset, nothing else to do
			return;
		}
		// Any other error code is logged and turned into a 409 CONFLICT whose reason is that error
		// code string.
		log.warn("Could not reset SecuPass of user [{}], reason [{}].", userUuid, errorCode.getErrorCode());
		throw new ResponseStatusException(HttpStatus.CONFLICT, errorCode.getErrorCode());
	}


	@Autowired
	public void setEncryptionManager(@Qualifier("encryptionManager") final IEncryptionManager encryptionManager) {
		this.encryptionManager = encryptionManager;
	}


	/**
	 * Injected by Spring; the denyAll rule rejects any call to this setter that passes through
	 * Spring Security's method check.
	 */
	@Autowired
	@PreAuthorize("denyAll")
	protected void setKeyManager(final KeyManagerImpl keyManager) {
		this.keyManager = keyManager;
	}


	/**
	 * Like the other setters, it is marked denyAll, so it cannot be invoked as an endpoint-level
	 * operation through the secured proxy.
	 */
	@Autowired
	@PreAuthorize("denyAll")
	public void setResetSecuPassXService(ResetSecuPassXService resetSecuPassXService) {
		this.resetSecuPassXService = resetSecuPassXService;
	}


	/**
	 * Supplies the current-user lookup used by the key-pair, private-key, public-key and
	 * pending-descriptor endpoints.
	 */
	@Autowired
	@PreAuthorize("denyAll")
	public void setFindLoggedInUser(FindLoggedInUser findLoggedInUser) {
		this.findLoggedInUser = findLoggedInUser;
	}


	/**
	 * Used only by findPublicKeyByUserUsername; a null result from it leads to an empty public key
	 * wrapper.
	 */
	@Autowired
	@PreAuthorize("denyAll")
	public void setFindUserByUsername(FindUserByUsername findUserByUsername) {
		this.findUserByUsername = findUserByUsername;
	}


	/**
	 * Used by the email and uuid public key lookups, both of which return Optional results.
	 */
	@Autowired
	@PreAuthorize("denyAll")
	public void setPublicKeyExtractor(PublicKeyExtractor publicKeyExtractor) {
		this.publicKeyExtractor = publicKeyExtractor;
	}


	/**
	 * Backs the descriptor creation endpoint that targets a recipient by user uuid.
	 */
	@Autowired
	@PreAuthorize("denyAll")
	public void setAccessDescriptorHandler(AccessDescriptorHandler accessDescriptorHandler) {
		this.accessDescriptorHandler = accessDescriptorHandler;
	}


	/**
	 * Backs the descriptor creation endpoint that targets a recipient by email.
	 */
	@Autowired
	@PreAuthorize("denyAll")
	public void setAccessDescriptorByEMailHandler(AccessDescriptorByEMailHandler accessDescriptorByEMailHandler) {
		this.accessDescriptorByEMailHandler = accessDescriptorByEMailHandler;
	}


	/**
	 * Supplies the pending descriptors for both the deprecated and the email-based pending
	 * endpoints.
	 */
	@Autowired
	@PreAuthorize("denyAll")
	public void setPendingAccessDescriptorsAggregator(PendingAccessDescriptorsAggregator pendingAccessDescriptorsAggregator) {
		this.pendingAccessDescriptorsAggregator = pendingAccessDescriptorsAggregator;
	}


	/**
	 * Performs key pair registration for the logged-in user in addKeypairToLoggedInUser.
	 */
	@Autowired
	@PreAuthorize("denyAll")
	public void setRegisterKeyPair(RegisterKeyPair registerKeyPair) {
		this.registerKeyPair = registerKeyPair;
	}
}
