/*
 * Multipart resolver that normally parses lazily, but gives dataroom file uploads special
 * handling. For a single-file or chunked dataroom upload it first lets the upload service prepare
 * the request, then parses every part at once. All other requests go to the standard resolver's
 * lazy path, whose parts are parsed only when first read.
 */
package com.dravanix.server.multipart.resolver;

import com.dravanix.dataroom.domain.filecontent.application.FileContentMultipartUploadService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;

public class WebServletMultipartResolver extends StandardServletMultipartResolver{

	private final FileContentMultipartUploadService fileContentMultipartUploader;

	public WebServletMultipartResolver(FileContentMultipartUploadService fileContentMultipartUploadService) {
		this.fileContentMultipartUploader = fileContentMultipartUploadService;
		// Lazy parsing applies only to requests that reach super.resolveMultipart.
		this.setResolveLazily(true);
	}

	@Override
	public MultipartHttpServletRequest resolveMultipart(HttpServletRequest request) throws MultipartException {
		// The single-file check comes before the chunked one, so a request matching both is
		// handled as a single-file upload.
		if(this.fileContentMultipartUploader.isDataroomDomainFileUploadRequest(request)){
			this.fileContentMultipartUploader.prepareFileContentUploading(request);
			return parsedImmediately(request);
		}
		else if(this.fileContentMultipartUploader.isDataroomDomainFileUploadInChunksRequest(request)){
			this.fileContentMultipartUploader.prepareFileContentChunkUploading(request);
			return parsedImmediately(request);
		}
		return super.resolveMultipart(request);
	}

	private static MultipartHttpServletRequest parsedImmediately(HttpServletRequest request) {
		// Passing false turns lazy parsing off, so the parts are read inside this constructor,
		// right after the upload service has prepared the request.
		return new StandardMultipartHttpServletRequest(request, false);
	}
}
