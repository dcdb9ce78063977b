/*
 * JPA entity for a user-bound process ticket, kept in the second-level cache with read-write
 * concurrency and with its natural-id lookups cached too. The user UUID and expiry timestamp are
 * fixed by the public constructor and have no setters, while the page list, password-reset flag,
 * authentication tickets and string attributes can be changed later. The string constants are type
 * identifiers and attribute keys, each equal to its own name or suffix.
 */
package com.dravanix.server.model.process;

import static jakarta.persistence.FetchType.EAGER;
import static jakarta.persistence.FetchType.LAZY;

import com.dravanix.model.IAuthenticationTicket;
import com.dravanix.model.IEntity;
import com.dravanix.model.IProcessTicket;
import com.dravanix.server.model.BaseEntity;

import jakarta.persistence.Cacheable;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.NaturalIdCache;

@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NaturalIdCache
public class ProcessTicket extends BaseEntity implements IProcessTicket {

	private static final long serialVersionUID = -8667974441168309004L;

	public static final String PROCESS_TYPE_ATTRIBUTE_NAME = "PROCESS_TYPE_ATTRIBUTE_NAME";
	public static final String PROCESS_ATTRIBUTE_KEY_DATAROOM = "DATAROOM";

	public static final String ACCOUNT_UNLOCK_PROCESS_TYPE_IDENTIFIER = "ACCOUNT_UNLOCK";

	public static final String DATAROOM_INVITATION_SIGN_UP_PROCESS_TYPE_IDENTIFIER =
			"DATAROOM_INVITATION_SIGN_UP";

	public static final String DATAROOM_INVITATION_SAML_SIGN_UP_PROCESS_TYPE_IDENTIFIER =
			"DATAROOM_INVITATION_SAML_SIGN_UP";

	public static final String DELIVERY_SIGN_UP_PROCESS_TYPE_IDENTIFIER =
			"DELIVERY_SIGN_UP";

	public static final String PROCESS_ATTRIBUTE_KEY_DELIVERY = "DELIVERY";
	public static final String PROCESS_ATTRIBUTE_KEY_ADDRESS = "ADDRESS";


	/**
	 * Element collection with an order column, so the list's order is stored with each element and
	 * comes back in the same order on load.
	 */
	@ElementCollection
	@OrderColumn
	@Getter
	@Setter
	private List<String> pageList;

	@Getter
	private long expirationTimestamp;

	/**
	 * Thirty-six characters is exactly the length of a UUID in its hyphenated text form.
	 */
	@Column(length = 36)
	@Getter
	private String userUuid;

	@Column
	@Setter
	@Getter boolean passwordResetProcess = false;

	/**
	 * Loaded lazily, ten tickets' sets per batch; deleting this ticket deletes its authentication
	 * tickets, and removing one from the set deletes that row as well.
	 */
	@OneToMany(targetEntity = AuthenticationTicket.class, fetch = LAZY, orphanRemoval = true,
			cascade = CascadeType.REMOVE)
	@BatchSize(size = 10)
	@Getter
	@Setter
	private Set<IAuthenticationTicket> authenticationTickets;

	/**
	 * Loaded eagerly with the ticket, in batches of fifteen owners, so the attributes are there
	 * even after the session has closed.
	 */
	@ElementCollection(fetch = EAGER)
	@BatchSize(size = 15)
	@Getter
	@Setter
	private Map<String, String> processTicketAttributes;


	public ProcessTicket(String userUuid, long expirationTimestamp) {
		this.userUuid = userUuid;
		this.expirationTimestamp = expirationTimestamp;
	}


	/**
	 * Returns the class literal rather than getClass(), so a Hibernate proxy subclass still
	 * reports ProcessTicket.
	 */
	public Class<? extends IEntity> getType() {
		return ProcessTicket.class;
	}


	/**
	 * No-arg constructor that JPA needs to build instances when loading rows.
	 */
	protected ProcessTicket() {
		// NoOp
	}

}
