/*
 * Base of the checkers that let a SecuForm submitting session through. Such a session was logged
 * in by a submission ticket (TicketAuthenticationApiService): as the form's sender for a SecuForm,
 * or as the submit ticket's sender for the submit box form, with no authority but ROLE_ANONYMOUS
 * and the uuid of the one form it may submit to in the session attribute
 * dravanix.permitted.secuform.uuid. findSessionSecuForm reads that form; forSubmitBox, the hook
 * that tells the SecuForm checkers from their submit box siblings, selects which kind of form
 * counts; isShareOfSession accepts the shares such a session creates. The logged-in user and the
 * argument may be missing (the checks sit beside role checks in the same expression), so they
 * are denied here instead of throwing. All lookups run in one read-only transaction.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.ISecuForm;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.model.ISubmitShare;
import com.dravanix.server.model.SecuFormShare;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.secuform.ISecuFormRepository;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public abstract class SubmittingSessionPermissionChecker extends BasePermissionChecker {

    private static final String PERMITTED_SECUFORM_ATTRIBUTE = "dravanix.permitted.secuform.uuid";

    private ISecuFormRepository secuFormRepository;
    protected IDeliveryShareRepository deliveryShareRepository;

    @Override
    @Transactional(readOnly = true)
    public boolean checkPermission(IUser loggedInUser, Object arg) {
        return super.checkPermission(loggedInUser, arg);
    }

    /**
     * The form the current session may submit to; empty outside a request, for a caller holding
     * any authority besides ROLE_ANONYMOUS (a regular login), and for a session without a
     * permitted form.
     */
    protected Optional<ISecuForm> findSessionSecuForm() {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        final RequestAttributes request = RequestContextHolder.getRequestAttributes();
        if (authentication == null || request == null
                || authentication.getAuthorities().stream().anyMatch(authority -> !"ROLE_ANONYMOUS".equals(authority.getAuthority()))) {
            return Optional.empty();
        }
        return request.getAttribute(PERMITTED_SECUFORM_ATTRIBUTE, RequestAttributes.SCOPE_SESSION) instanceof String uuid && !uuid.isBlank()
                ? Optional.ofNullable(secuFormRepository.findByUuid(uuid))
                : Optional.empty();
    }

    /**
     * The session's form when it is of this checker's kind: the submit box form for the submit box
     * checkers, any other form for the SecuForm checkers.
     */
    protected Optional<ISecuForm> findSessionSecuFormOfKind() {
        return findSessionSecuForm().filter(secuForm -> secuForm.isSubmitBoxTemplate() == forSubmitBox());
    }

    protected boolean forSubmitBox() {
        return false;
    }

    /**
     * Whether the share was created by the session's user for the session's form: a submit share
     * in a submit box session, a SecuForm share of the very form in a SecuForm session.
     */
    protected boolean isShareOfSession(IUser loggedInUser, String shareUuid) {
        final Optional<ISecuForm> secuForm = findSessionSecuFormOfKind();
        if (loggedInUser == null || shareUuid == null || secuForm.isEmpty()) {
            return false;
        }
        final IDeliveryShare share = deliveryShareRepository.findByUuidAndCreatedBy(shareUuid, loggedInUser.getUuid());
        if (forSubmitBox()) {
            return share instanceof ISubmitShare;
        }
        return share instanceof SecuFormShare secuFormShare && secuFormShare.getSecuForm() != null
                && secuForm.get().getUuid().equals(secuFormShare.getSecuForm().getUuid());
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return null;
    }

    @Override
    protected boolean requireLoggedInUser() {
        return false;
    }

    @Override
    protected boolean requireArgument() {
        return false;
    }

    @Autowired
    public void setSecuFormRepository(ISecuFormRepository secuFormRepository) {
        this.secuFormRepository = secuFormRepository;
    }

    @Autowired
    public void setDeliveryShareRepository(IDeliveryShareRepository deliveryShareRepository) {
        this.deliveryShareRepository = deliveryShareRepository;
    }
}
