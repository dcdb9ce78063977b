/*
 * A share that is sent as a secure mail: its files go to every recipient of its delivery
 * template, one delivery per recipient. It may expire, and below end-to-end encryption it may be
 * protected by a password.
 */
package com.dravanix.server.model;

import com.dravanix.model.DeliveryShareDeleted;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IDeliveryTemplate;
import com.dravanix.model.ISender;
import com.dravanix.model.IShare;

import java.util.List;

import org.springframework.security.crypto.password.PasswordEncoder;

public interface IDeliveryShare extends IShare {

    List<IDelivery> getDeliveries();

    IDeliveryTemplate getDeliveryTemplate();

    void setDeliveryTemplate(IDeliveryTemplate deliveryTemplate);

    /**
     * Milliseconds from creation until the share expires; zero or less means it never does.
     */
    long getExpirationPeriod();

    /**
     * Epoch milliseconds at which the share expires, meaningful only for a positive expiration
     * period.
     */
    long getExpirationDate();

    /**
     * The outside sender a partner system created the share for, or null for a share that
     * originates here.
     */
    ISender getOriginator();

    String getPasswordHash();

    boolean isPasswordProtected();

    /**
     * Stores a password that was hashed already.
     */
    void setPassword(HashedPassword hashedPassword);

    /**
     * Hashes the password with the encoder and stores the hash.
     */
    void setPassword(PlaintextPassword plaintextPassword, PasswordEncoder passwordEncoder);

    /**
     * Called once the share's tree is deleted; returns the event that reports the deletion.
     */
    DeliveryShareDeleted delete();
}
