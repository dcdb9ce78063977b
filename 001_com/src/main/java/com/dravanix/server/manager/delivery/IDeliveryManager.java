/*
 * Declares the service contract for getting a message to its recipients through delivery shares
 * and for answering questions about those deliveries afterwards. Writes cover checking recipients,
 * registering deliveries on a new or existing share, delivering, notifying, marking read and
 * attaching disclaimer data; reads look deliveries, senders, recipients, owners and security
 * levels up by share, delivery, message or template uuid. The deliver, checkRecipients and
 * registerDeliveries operations each come as overload families that take recipients as uuids,
 * encoded strings, DTOs or through an already loaded message. Many lookups and counts take no user
 * argument and act for the logged-in user, which implementations must resolve from their own
 * context.
 */
package com.dravanix.server.manager.delivery;

import com.dravanix.exception.ExternalUsersHaveNoSecuPassSetException;
import com.dravanix.exception.InviteUserToShareException;
import com.dravanix.exception.NoRecipientsForShareAvailableException;
import com.dravanix.exception.RecipientNotAllowedException;
import com.dravanix.exception.RecipientNotFoundException;
import com.dravanix.info.IDeliveryInfo;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IMessage;
import com.dravanix.model.ISender;
import com.dravanix.model.IShare;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.delivery.model.SenderDeliveryDTO;
import com.dravanix.server.info.DeliveryInfoReportEntity;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.service.IService;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;

/**
 * Extends IService, so every implementation can also be handled wherever an IService is expected.
 * Callers choose between overloads mostly by how much they already hold: plain uuids, a loaded
 * IMessage or IDeliveryShare, or per-recipient DTOs.
 */
public interface IDeliveryManager extends IService {
    /**
     * Interface fields are implicitly public static final, so this name is one shared constant
     * reachable as IDeliveryManager.ID from every implementation and caller, and it cannot differ
     * between implementations.
     */
    String ID = "deliveryManager";

    /**
     * The acceptance date, text and version all arrive in one call, so a caller must have every
     * piece at hand before recording any of them. Nothing is returned and no checked exception is
     * declared, so an unknown deliveryUuid cannot be reported back through the signature.
     */
    void attachDisclaimerInformationToDelivery(final String deliveryUuid, final Date disclaimerAcceptedDate, final String disclaimerText, final String disclaimerVersion);

    /**
     * Unlike the other deliver overloads, this one takes a single recipient string and declares
     * plain Exception rather than the specific recipient exceptions. Callers therefore have to
     * catch broadly, and the returned set may still hold more than one delivery.
     */
    Set<IDelivery> deliver(final String messageId, final String deliveryRecipient) throws Exception;

    /**
     * Recipient-side counterpart of findDeliveryByDeliveryShareUuidAndSender: the same share uuid
     * yields different deliveries depending on which user is passed, since one share can carry a
     * delivery per recipient.
     */
    IDelivery findDeliveryByDeliveryShareUuidAndRecipient(final String deliveryShareUuid, final IUser recipient);

    /**
     * Takes no user argument; the logged-in user is the implicit second key, so the same shareUuid
     * can resolve to different deliveries, or none, for different callers.
     */
    IDelivery findDeliveryFromShareByLoggedInUser(final String shareUuid);

    /**
     * Returns the security level of the delivery share with the given uuid for the logged in user. This should be the
     * same as the security level of the message attached to delivery share UNLESS the sender has changed the security
     * level on the underlying SendBox.
     * <p>
     * Note: The share with the given uuid needs to be shared with the logged in user for this to work.
     * </p>
     *
     * @param deliveryShareUuid uuid of the delivery share to determine the security level for.
     * @return security level of delivery share with given deliveryShareUuid for the logged in user or
     * {@link IMessage#SECURITY_NIL} if no delivery is found.
     */
    int findSecurityLevelOfDeliveryShare(final String deliveryShareUuid);

    /**
     * The boolean works in both directions: passing false marks a delivery unread again instead of
     * being a no-op. The unread state is what countNewReceivedDeliveriesOfLoggedInUser and
     * countOpenSentDeliveriesOfLoggedInUser describe in their documentation.
     */
    void markDeliveryRead(final String deliveryUuid, final boolean read);

    /**
     * Takes only an id string and declares plain Exception, whereas
     * saveDeliveryAndSendDeliveryNotification takes the delivery object and declares no checked
     * exception; choose this one when only the id is known and the caller can handle any failure.
     */
    void sendDeliveryNotification(final String deliveryId) throws Exception;

    /**
     * Matches the user against either side of the delivery, so a sender and a recipient of the
     * same share both get an answer. It returns only the uuid; the Optional-returning method at
     * the end of the interface returns the whole delivery for the same keys.
     */
    String findDeliveryUuidByDeliveryShareUuidAndRecipientOrSender(final String deliveryShareUuid, final IUser user);

    /**
     * Checks the recipients for a {@link IDeliveryShare} to check if they are correct and allowed.
     *
     * @param recipients              list of recipients to check
     * @param loggedInUser            logged in user / sender of the {@link IDeliveryShare}
     * @param allowDeletedUsers       parameter if delete users are treated as allowed users.
     * @param allowExternalUsersOnNil parameter if external users are allowed, if the security level is
     *                                {@link IMessage#SECURITY_NIL}.
     * @throws RecipientNotAllowedException         if recipients are not allowed / do not exist
     * @throws ExternalUsersHaveNoSecuPassSetException
     *                                              if the security level is {@link IMessage#SECURITY_NIL} and
     *                                              {@link IRecipient} is an external and has no SecuPass set
     */
    void checkRecipients(List<String> recipients, IUser loggedInUser, boolean allowDeletedUsers, boolean allowExternalUsersOnNil)
        throws RecipientNotAllowedException, ExternalUsersHaveNoSecuPassSetException;

    /**
     * Checks the recipients for a {@link IDeliveryShare} to check if they are correct and allowed.
     *
     * @param recipients              list of recipients to check
     * @param loggedInUser            logged in user / sender of the {@link IDeliveryShare}
     * @param allowDeletedUsers       parameter if delete users are treated as allowed users.
     * @param allowExternalUsersOnNil parameter if external users are allowed, if the security level is
     *                                {@link IMessage#SECURITY_NIL}.
     * @throws RecipientNotAllowedException         if recipients are not allowed / do not exist
     * @throws ExternalUsersHaveNoSecuPassSetException
     *                                              if the security level is {@link IMessage#SECURITY_NIL} and
     *                                              {@link IRecipient} is an external and has no SecuPass set
     */
    void checkRecipients(List<String> recipients, List<String> carbonCopyRecipients, IUser loggedInUser, boolean allowDeletedUsers, boolean allowExternalUsersOnNil)
            throws RecipientNotAllowedException, ExternalUsersHaveNoSecuPassSetException;

    /**
     * Checks if the recipients for the given {@link IShare} are read by the total amount of recipients and sends
     * notifications to the sender of the message for every {@link IRecipient} who acknowledged the message.
     *
     * @param share the {@link IShare} to check.
     * @return list of recipients who acknowledged their receive.
     */
    Set<IDelivery> checkAndSendDeliveriesNotification(final IShare share);

    /**
     * To create a new {@link IDeliveryInfo} for the given {@link IDelivery}.
     *
     * @param delivery to create the {@link IDeliveryInfo} for.
     * @return created {@link IDeliveryInfo}.
     */
    IDeliveryInfo createDeliveryInfo(final IDelivery delivery);

    /**
     * To create a new {@link IDeliveryInfo}'s for the given {@link IDeliveryShare}'s {@link IDelivery}'s.
     *
     * @param deliveryShare to create the {@link IDeliveryInfo} for.
     * @return collection of created {@link IDeliveryInfo}.
     */
    List<IDeliveryInfo> createDeliveryInfos(final IDeliveryShare deliveryShare);

    /**
     * Returns the number of unread received deliveries for the logged in user.
     *
     * @return number of unread received deliveries for the logged in user.
     */
    int countNewReceivedDeliveriesOfLoggedInUser();

    /**
     * Returns the number of unread deliveries, which where not archived by the receiver for the logged in user.
     *
     * @return number of unread deliveries, which where not archived by the receiver for the logged in user.
     */
    int countOpenSentDeliveriesOfLoggedInUser();

    /**
     * To deliver a new {@link IMessage} the inner {@link IShare} to a set of recipients.
     * A notification Email will be send regarding setting.
     *
     * @param messageId              the unique identifier of the {@link IMessage} which was created.
     * @param sendNotificationEmails indicates whether the recipients should get a notification email or not.
     * @return list of successful deliveries.
     * @throws RecipientNotFoundException           if any recipient of the collection doesn't exists.
     * @throws RecipientNotAllowedException         if (sender) is not allowed to send a message to (recipient).
     * @throws ExternalUsersHaveNoSecuPassSetException
     *                                              if the sender is no external user and the security level is
     *                                              {@link IMessage#SECURITY_NIL} and the recipient has no SecuPass.
     */
    Set<IDelivery> deliver(final String messageId,
                           final boolean sendNotificationEmails) throws RecipientNotFoundException, RecipientNotAllowedException, ExternalUsersHaveNoSecuPassSetException;

    /**
     * To deliver a new {@link IMessage} the inner {@link IShare} to a set of recipients.
     * A notification Email will be send regarding setting.
     *
     * @param messageId              messageId the unique identifier of the {@link IMessage} which was created.
     * @param sendNotificationEmails indicates whether the recipients should get a notification email or not.
     * @param senderDeliveryDTOs     data transfer objects which contain information about the delivery.
     * @return list of successful deliveries.
     * @throws RecipientNotFoundException           if any recipient of the collection doesn't exists.
     * @throws RecipientNotAllowedException         if (sender) is not allowed to send a message to (recipient).
     * @throws ExternalUsersHaveNoSecuPassSetException
     *                                              if the sender is no external user and the security level is
     *                                              {@link IMessage#SECURITY_NIL} and the recipient has no SecuPass.
     */
    Set<IDelivery> deliver(final String messageId,
                           final boolean sendNotificationEmails,
                           List<SenderDeliveryDTO> senderDeliveryDTOs)
        throws RecipientNotFoundException, RecipientNotAllowedException, ExternalUsersHaveNoSecuPassSetException;

    /**
     * To deliver an existing {@link IMessage} inside the {@link IShare} from the {@link ISender}
     * to the given recipients.
     *
     * @param messageId              the unique identifier of the {@link IMessage}, which should be delivered.
     * @param recipientUuids         the unique identifiers of the recipients, who should be delivered.
     * @param sender                 the sender of the {@link IDelivery}'s.
     * @return list of successful deliveries.
     * @throws RecipientNotFoundException           if any recipient of the collection doesn't exists.
     * @throws RecipientNotAllowedException         if (sender) is not allowed to send a message to (recipient).
     * @throws ExternalUsersHaveNoSecuPassSetException
     *                                              if the sender is no external user and the security level is
     *                                              {@link IMessage#SECURITY_NIL} and the recipient has no SecuPass.
     */
    Set<IDelivery> deliver(final String messageId,
                           final Set<String> recipientUuids,
                           final ISender sender) throws RecipientNotFoundException, RecipientNotAllowedException, ExternalUsersHaveNoSecuPassSetException;

    /**
     * Returns the delivery of the delivery share with the given uuid. The caller needs to be the sender.
     *
     * @param deliveryShareUuid uuid of the delivery share to find the delivery for.
     * @param sender            the delivery sender.
     * @return delivery for the given uuid.
     */
    IDelivery findDeliveryByDeliveryShareUuidAndSender(String deliveryShareUuid,
                                                           IUser sender);

    /**
     * Returns the security level of the delivery for the given delivery uuid for the logged in user.
     * <p>
     * Note: The share with the given uuid needs to be shared with the logged in user for this to work.
     * </p>
     *
     * @param deliveryShareUuid uuid of the delivery share to determine the security level for.
     * @return security level of delivery with given deliveryUuid for the logged in user or
     * {@link IMessage#SECURITY_NIL} if no delivery is found.
     */
    int findSecurityLevelOfDeliveryShareByDelivery(final String deliveryShareUuid);

    /**
     * Returns the sender as an IUser for a share object already in hand, whereas
     * findSenderUuidByDeliveryUuid only yields a uuid and needs a delivery uuid instead of a
     * share.
     */
    IUser resolveDeliverySender(final IDeliveryShare deliveryShare);

    /**
     * Returns Set of IDelivery uuids which are ready for a security review.
     * <p>
     * Note: DeliveryShares need to be active.
     *       Messages need to have security level higher or equal block attached.
     *       Messages need to have a subject.
     *
     * @return Set of IDelivery uuids which are ready for a security review.
     */
    Set<String> findDeliverySharesUuidsForReview();

    /**
     * The result is a Set, so each delivery appears at most once even when the share has several
     * recipients; an empty set is the natural answer for a share without deliveries.
     */
    Set<IDelivery> findDeliveriesByShare(final String shareUuid);

    /**
     * Returns a list of delivery shares representing the page with sequence number {@code page} of the set of shares
     * owned by the logged in user for a given state sorted for {@code sortBy} in the order {@code sortOrder}.
     *
     * @param page same as for {@link IShareManager#findPageOfSharesOwnedByLoggedInUser(Integer, Integer, String, String)}.
     * @param pageSize same as for {@link IShareManager#findPageOfSharesOwnedByLoggedInUser(Integer, Integer, String, String)}.
     * @param sortBy same as for {@link IShareManager#findPageOfSharesOwnedByLoggedInUser(Integer, Integer, String, String)}.
     * @param sortOrder same as for {@link IShareManager#findPageOfSharesOwnedByLoggedInUser(Integer, Integer, String, String)}.
     * @param shareState state of the shares to get
     * @param fileStorage whether the underlying {@link IDeliveryShare} has active files in the {@link com.portal.model.FileStorage}
     *
     * @return same as for {@link IShareManager#findPageOfSharesOwnedByLoggedInUser(Integer, Integer, String, String)}
     * with the condition that each returned share is a delivery share with the share state given by {@code shareState}.
     */
    List<IDeliveryShare> findPageOfDeliverySharesOwnedByLoggedInUser(Integer page, Integer pageSize, String sortBy, String sortOrder, final int shareState, final boolean fileStorage);

    /**
     * Returns a list of delivery shares representing the page with sequence number {@code page} of the set of shares
     * owned by the logged in user for a given state and a delivery state sorted for {@code sortBy} in the order {@code sortOrder}.
     *
     * @param page same as for {@link IShareManager#findPageOfSharesOwnedByLoggedInUser(Integer, Integer, String, String)}.
     * @param pageSize same as for {@link IShareManager#findPageOfSharesOwnedByLoggedInUser(Integer, Integer, String, String)}.
     * @param sortBy same as for {@link IShareManager#findPageOfSharesOwnedByLoggedInUser(Integer, Integer, String, String)}.
     * @param sortOrder same as for {@link IShareManager#findPageOfSharesOwnedByLoggedInUser(Integer, Integer, String, String)}.
     * @param shareState state of the shares to get
     * @param deliveryState state of the deliveries of the deliveryShares to get
     *
     * @return same as for {@link IShareManager#findPageOfSharesOwnedByLoggedInUser(Integer, Integer, String, String)}
     * with the condition that each returned share is a delivery share with the share state given by {@code shareState}
     * and deliveries with {@code deliveryState}.
     */
    List<IDeliveryShare> findPageOfDeliverySharesByStateAndDeliveryStateForLoggedInUser(Integer page, Integer pageSize, String sortBy, String sortOrder, int shareState, int deliveryState);

    /**
     * Returns list of all recipients from share.delivery.
     *
     * @return List of recipient Uuid's.
     */
    List<String> getDeliveryCCRecipients();

    /**
     * Returns the total file size of the given deliveries and their replies in bytes.
     *
     * @param deliveryShare to get the size for.
     * @return total file size of the given deliveries in bytes.
     */
    long getTotalSizeOfDeliveryShare(final IDeliveryShare deliveryShare);

    /**
     * Returns <code>true</code> if the shared with the given uuid is shared with the logged in user or, if an
     * authentication request handler is set, the user returned by the authentication request handler.
     *
     * @param shareUuid uuid of the deliveryshare to check access to for the logged in user.
     *
     * @return <code>true</code> if the shareId belongs to a share that is shared with the logged in user or the
     * user returned by the authentication request handler, <code>false</code> otherwise.
     */
    boolean hasLoggedInUserAccessToShare(final String shareUuid);

    /**
     * Same question as hasLoggedInUserAccessToShare, but the user is named explicitly by username,
     * so it can be asked for someone other than the current caller.
     */
    boolean hasUserAccessToShare(final String shareUuid, final String username);

    /**
     * Gives the reason behind a refusal as an IShare.AccessDeniedReason rather than a boolean, for
     * callers that must tell different kinds of denial apart; like hasLoggedInUserAccessToShare,
     * it is scoped to the logged-in user.
     */
    IShare.AccessDeniedReason getAccessDeniedReasonForShareAndLoggedInUser(final String shareUuid);

    /**
     * Takes the recipient as a plain string rather than an IUser, so it can be asked before any
     * user object has been loaded.
     */
    boolean isRecipientAutomaticallyGenerated(final String recipient);

    /**
     * Creates the deliveries for one {@link IDeliveryShare}.
     *
     * @param senderUuid        of the sender.
     * @param deliveryShare     to add the recipients to
     * @param messageUuid       uuid of the message to add from.
     * @param recipientAndRoles string list of all recipients to be added, encoded as uuid#name#email#role#position/function
     *
     * @return the created delivery or in the case of more than one delivery recipients null.
     *
     * @throws InviteUserToShareException                   thrown if any error occurred while adding recipients to the delivery share.
     * @throws RecipientNotAllowedException                 thrown if the content of the parameter {@code recipients} is not correct.
     * @throws NoRecipientsForShareAvailableException thrown if any error occurred while adding recipients to the delivery share.
     * @throws ExternalUsersHaveNoSecuPassSetException      thrown if message has null security and recipient is external.
     */
    IDeliveryShare registerDeliveries(final IDeliveryShare deliveryShare, final String senderUuid, final String messageUuid, final List<String> recipientAndRoles)
            throws InviteUserToShareException, RecipientNotAllowedException, NoRecipientsForShareAvailableException, ExternalUsersHaveNoSecuPassSetException;

    /**
     * Overload for callers that already hold the IMessage object rather than sender and message
     * uuids. It declares the same four checked exceptions as the other registerDeliveries
     * overloads; only their listed order differs, which has no effect on callers.
     */
    IDeliveryShare registerDeliveries(final IDeliveryShare deliveryShare, final IMessage message, final List<String> recipients)
            throws NoRecipientsForShareAvailableException, RecipientNotAllowedException, InviteUserToShareException, ExternalUsersHaveNoSecuPassSetException;

    /**
     * Creates the deliveries for one {@link IDeliveryShare}.
     *
     * @param senderUuid        of the sender.
     * @param deliveryShareUuid uuid of the existing delivery share or empty, if a new delivery share has to be created.
     * @param messageUuid       uuid of the message to deliver to the given recipients.
     * @param recipients        list of recipients/recipient emails to create the deliveries for.
     *
     * @throws InviteUserToShareException                   thrown if any error occurred while adding recipients to the delivery share.
     * @throws RecipientNotAllowedException                 thrown if the content of the parameter {@code recipients} is not correct.
     * @throws NoRecipientsForShareAvailableException thrown if any error occurred while adding recipients to the delivery share.
     * @throws ExternalUsersHaveNoSecuPassSetException      thrown if message has null security and recipient is external.
     */
    IDeliveryShare registerDeliveries(final String senderUuid, final String deliveryShareUuid, final String messageUuid, final List<String> recipients)
            throws InviteUserToShareException, RecipientNotAllowedException, NoRecipientsForShareAvailableException, ExternalUsersHaveNoSecuPassSetException;

    /**
     * Takes no recipient list at all, only sender, message and a language string, so the
     * recipients must be worked out by the implementation. Declares the same checked exceptions as
     * the list-based overloads.
     */
    IDeliveryShare registerDeliveries(final String senderUuid, final String messageUuid, final String language)
            throws InviteUserToShareException, RecipientNotAllowedException, NoRecipientsForShareAvailableException,
            ExternalUsersHaveNoSecuPassSetException;

    /**
     * Same inputs as the uuid-based registerDeliveries overloads minus any recipient list or
     * language, and the same four checked exceptions, so callers must handle every recipient
     * failure even though they pass no recipients.
     */
    IDeliveryShare registerSubmitBoxDeliveries(final String senderUuid, final String messageUuid)
            throws RecipientNotAllowedException, InviteUserToShareException, NoRecipientsForShareAvailableException, ExternalUsersHaveNoSecuPassSetException;

    /**
     * Declares no checked exception, unlike sendDeliveryNotification, so a caller holding the
     * delivery object can save it and trigger its notification in one call without a try block.
     */
    void saveDeliveryAndSendDeliveryNotification(IDelivery delivery);

    /**
     * Resolves the owner's uuid from a delivery template uuid; the sibling below resolves it from
     * a template message uuid, so callers must pass the matching key to the right method.
     */
    String findOwnerUuidByDeliveryTemplateUuid(final String deliveryTemplateUuid);

    /**
     * Keyed by a delivery template message uuid according to the method name, even though the
     * parameter carries the same name as in the method above; callers should follow the method
     * name when choosing what to pass.
     */
    String findOwnerUuidByDeliveryTemplateMessageUuid(final String deliveryTemplateUuid);

    /**
     * Returns the uuid of the sender associated with the given delivery.
     *
     * @param deliveryUuid uuid of the message to find the sender for.
     *
     * @return the uuid of the sender associated with the given message.
     *
     * @throws EntityNotFoundException if no delivery with the given uuid exists.
     */
    String findSenderUuidByDeliveryUuid(final String deliveryUuid);

    /**
     * Returns the uuid of the recipient associated with the given delivery.
     *
     * @param deliveryUuid uuid of the message to find the recipient for.
     *
     * @return the uuid of the recipient associated with the given message.
     *
     * @throws EntityNotFoundException if no delivery with the given uuid exists.
     */
    String findRecipientUuidByDeliveryUuid(final String deliveryUuid);

    /**
     * Returns an Optional, so a message with no delivery share produces an empty result instead of
     * null or an exception, unlike the sender and recipient lookups above that document
     * EntityNotFoundException.
     */
    Optional<String> findDeliveryShareUuidByMessageUuid(final String messageUuid);

    /**
     * Given a slice of deliveries, find and return all mails of delivery-recipients,
     * resolved for every delivery in the slice and encapsulated in a DeliveryInfoReportEntity.
     */
    Slice<DeliveryInfoReportEntity> findDeliveryInfoReportEntities(Slice<IDelivery> deliveries, Pageable pageable);

    /**
     * Answers by share uuid alone, with no user scope, so it reports on the share as a whole
     * rather than on the caller's own deliveries.
     */
    boolean hasActiveDeliveries(final String shareUuid);

    /**
     * Optional-returning form of findDeliveryUuidByDeliveryShareUuidAndRecipientOrSender: it
     * matches the same keys, but gives back the full delivery and states absence as an empty
     * Optional.
     */
    Optional<IDelivery> findDeliveryByDeliveryShareUuidAndRecipientOrSender(final String deliveryShareUuid, final IUser user);
}
