/*
 * What a sender's client needs to know before sending a delivery: the security levels allowed,
 * the cleanup (expiration) settings, size limits, the literal filename blacklist, the address
 * book switch, allowed MIME types, the default level and the level-1 password settings.
 * GetSendDeliveryConfigs fills it anew for every request.
 */
package com.dravanix.server.delivery.send.rest;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SendDeliveryConfigREST {

    private Boolean allowSecurityLevel1;
    private Boolean allowSecurityLevel2;
    private Boolean allowSecurityLevel3;
    private Boolean allowSecurityLevel4;

    private Boolean deliveryCleanupEnabled;
    private Long deliveryCleanupExpirationMin;
    private Long deliveryCleanupExpirationMax;
    private Long deliveryCleanupExpirationDefault;
    private Boolean deliveryCleanupExpirationDefaultEnabled;
    private Boolean deliveryCleanupCustomExpiration;

    private Boolean allowNoFiles;
    private Integer deliveryMaxBodySize;
    private Long maxUploadFileSize;
    private String[] fileBlackList;
    private Boolean addressBookEnabled;
    private String[] allowedMimeTypes;
    private String defaultSecurityLevel;

    private SendDeliveryPasswordLevel1ConfigREST level1PasswordConfiguration;
}
