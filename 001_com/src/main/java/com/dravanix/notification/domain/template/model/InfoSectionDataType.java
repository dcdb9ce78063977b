/*
 * Which information section closes a notification mail: a short text with a link about file
 * transfer, data rooms, deliveries or the server's products. The texts come from the general
 * messages of the section.
 */
package com.dravanix.notification.domain.template.model;

public enum InfoSectionDataType {
    FILE_TRANSFER,
    DATAROOM,
    DELIVERY,
    DRAVANIX_PRODUCTS
}
