/*
 * Service entry to the download manager for downloads of deliveries: it creates a new download
 * ticket for a delivery, through all of the manager's access gates (password, e-mail matching,
 * disclaimer), and answers the ticket's uuid.
 */
package com.dravanix.server.service;

import com.dravanix.exception.DownloadException;
import com.dravanix.exception.transfer.ReviewNotYetFinishedException;
import com.dravanix.server.manager.download.IDownloadManager;
import com.dravanix.service.IDownloadService;

import jakarta.servlet.http.HttpSession;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component("downloadService")
public class DownloadServiceImpl implements IDownloadService {

	private final IDownloadManager downloadManager;

	@Override
	public String createDownloadTicketForDelivery(String deliveryUuid, String clientIpAddress, HttpSession session)
			throws DownloadException, ReviewNotYetFinishedException {
		return downloadManager.createDownloadTicketForDelivery(deliveryUuid, clientIpAddress, session).getUuid();
	}
}
