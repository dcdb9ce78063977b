/*
 * The share service: deletes shares on behalf of the web and API layer, through the share
 * manager.
 */
package com.dravanix.server.service;

import com.dravanix.server.manager.share.IShareManager;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component("shareService")
public class ShareServiceImpl {

	private final IShareManager shareManager;

	public void deleteDeliveryShare(String deliveryShareUuid) {
		shareManager.deleteDeliveryShare(deliveryShareUuid);
	}
}
