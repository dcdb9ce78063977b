/*
 * Decides whether a sign-up from a dataroom invitation may go ahead. The argument must carry both
 * an address and an invite, and the address must already map to a stored user UUID. The referenced
 * process ticket must exist, be unexpired and be of the dataroom-invitation sign-up type. It must
 * also belong to that user and the invited dataroom. Checks run in order and return false at the
 * first failure, so the user repository is queried before the ticket repository, and neither is
 * reached if the argument is malformed.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IProcessTicket;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.model.rest.DRAVANIXAddress;
import com.dravanix.model.rest.DRAVANIXDataroomInvite;
import com.dravanix.model.rest.wrapper.DRAVANIXAddressWrapper;
import com.dravanix.model.rest.wrapper.DRAVANIXDataroomInviteWrapper;
import com.dravanix.server.persistence.ticket.IProcessTicketRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
public class IsValidSignUpFromDataroomInvitePermissionChecker extends BasePermissionChecker {
    private final IUserRepository userRepository;
    private final IProcessTicketRepository processTicketRepository;

    @Override
    protected boolean check(IUser loggedInUser, Object arg) {
        // Any other argument type, including null, is refused with false instead of an exception.
        if (!(arg instanceof DRAVANIXDataroomInviteWrapper wrapper)) {
            log.debug("Permissions can't be checked for argument type \"{}", arg == null ? "null" : arg.getClass().getName());
            return false;
        }
        // The same argument object is read through the address-wrapper type to get the address of
        // the user who is signing up.
        DRAVANIXAddress companionArgument = ((DRAVANIXAddressWrapper) arg).getCommand();
        DRAVANIXDataroomInvite dataroomInvite = wrapper.getCommand();
        if (companionArgument == null || dataroomInvite == null
                || companionArgument.getAddress() == null) {
            return false;
        }
        // An address with no stored user fails the check, so the account must already exist when
        // this runs.
        Optional<String> signUpUserUuid = userRepository.findUuidByAddress(companionArgument.getAddress());
        if (signUpUserUuid.isEmpty()) {
            return false;
        }
        String dataroomInviteProcessTicketUuid = dataroomInvite.getDataroomInviteProcessTicketId();
        String dataroomId = dataroomInvite.getDataroomId();
        if (dataroomInviteProcessTicketUuid == null || dataroomId == null) {
            return false;
        }
        // Only now > expiration refuses a ticket: with an expiry of 1000, a call at 1000 passes
        // and a call at 1001 fails.
        IProcessTicket processTicket = processTicketRepository.findByUuid(dataroomInviteProcessTicketUuid);
        // a negative expiration timestamp means the ticket never expires
        if (processTicket == null
                || (processTicket.getExpirationTimestamp() >= 0 && System.currentTimeMillis() > processTicket.getExpirationTimestamp())) {
            return false;
        }
        Map<String, String> processTicketData = processTicket.getProcessTicketAttributes();
        if (processTicketData == null) {
            return false;
        }
        // Attributes are looked up by fixed keys; a missing type key gives null, which fails the
        // equals test and refuses access.
        String processTypeAttribute = processTicketData.get("PROCESS_TYPE_ATTRIBUTE_NAME");
        if (! "DATAROOM_INVITATION_SIGN_UP".equals(processTypeAttribute)) {
            return false;
        }
        // A missing dataroom key also gives null here, and dataroomId, already checked non-null,
        // then does not equal it.
        String dataroomUuid = processTicketData.get("DATAROOM");
        // the process ticket must belong to the signing-up user and to the invited dataroom
        return signUpUserUuid.get().equals(processTicket.getUserUuid()) && dataroomId.equals(dataroomUuid);
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return null;
    }
}
