/*
 * Builds the "TrustNetworks Delivery Sent" event from five properties gathered by a staged
 * builder. builder() returns the first stage, and each setter's return type exposes only the next
 * setter. The order is therefore delivery_share_id, number_of_recipients, origin_url, partner_url,
 * recipient_share_id, and build() is reachable only after all five. The filled map and the event
 * name are handed to the Event constructor.
 */
package com.amplitude.ampli;

import java.util.HashMap;

/**
 * Triggered when a delivery is sent.
 */
public class TrustNetworksDeliverySent extends Event {
    /**
     * Private, so events are created only through build(), with all five keys present in
     * builder.properties.
     */
    private TrustNetworksDeliverySent(Builder builder) {
        super("TrustNetworks Delivery Sent", builder.properties);
    }

    public static IDeliveryShareId builder() {
        return new Builder();
    }

    /**
     * A single object serves as every stage, so each setter returns this and every call writes
     * into the same map.
     */
    public static class Builder implements IDeliveryShareId, INumberOfRecipients, IOriginUrl, IPartnerUrl, IRecipientShareId, IBuild {
        private final HashMap<String, Object> properties = new HashMap<>();

        private Builder() {
        }

        /**
         * <p>The type for this property is String.</p>
         */
        @Override
        public INumberOfRecipients deliveryShareId(String deliveryShareId) {
            // Values are stored as given, without checks. A null string is kept as a null map
            // value, which HashMap permits.
            properties.put("delivery_share_id", deliveryShareId);
            return this;
        }

        /**
         * <p>The type for this property is Integer.</p>
         */
        @Override
        public IOriginUrl numberOfRecipients(Integer numberOfRecipients) {
            // The parameter is a boxed Integer, so null is accepted and stored as is rather than
            // failing on unboxing.
            properties.put("number_of_recipients", numberOfRecipients);
            return this;
        }

        /**
         * <p>The type for this property is String.</p>
         */
        @Override
        public IPartnerUrl originUrl(String originUrl) {
            properties.put("origin_url", originUrl);
            return this;
        }

        /**
         * <p>The type for this property is String.</p>
         */
        @Override
        public IRecipientShareId partnerUrl(String partnerUrl) {
            properties.put("partner_url", partnerUrl);
            return this;
        }

        /**
         * <p>The type for this property is String.</p>
         */
        @Override
        public IBuild recipientShareId(String recipientShareId) {
            properties.put("recipient_share_id", recipientShareId);
            return this;
        }

        /**
         * Build the event object.
         */
        @Override
        public TrustNetworksDeliverySent build() {
            return new TrustNetworksDeliverySent(this);
        }
    }

    public interface IDeliveryShareId {
        INumberOfRecipients deliveryShareId(String deliveryShareId);
    }

    public interface INumberOfRecipients {
        IOriginUrl numberOfRecipients(Integer numberOfRecipients);
    }

    public interface IOriginUrl {
        IPartnerUrl originUrl(String originUrl);
    }

    public interface IPartnerUrl {
        IRecipientShareId partnerUrl(String partnerUrl);
    }

    public interface IRecipientShareId {
        IBuild recipientShareId(String recipientShareId);
    }

    public interface IBuild {
        TrustNetworksDeliverySent build();
    }
}
