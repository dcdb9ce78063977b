/*
 * The summary of a delivery share for notifications and views: the share, its creation date as
 * text, its size, its file count (-1 when not counted), the nodes directly below it, and how many
 * of its deliveries are active and how many have a local recipient.
 */
package com.dravanix.server.info;

import com.dravanix.model.INode;
import com.dravanix.server.model.IDeliveryShare;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class DeliveryShareInfo implements IDeliveryShareInfo {

    private final IDeliveryShare share;

    private final String createdDateStringRepresentation;

    private final long totalSize;

    private final long fileCount;

    private final List<? extends INode> children;

    private final int activeDeliveries;

    private final int recipientDeliveries;
}
