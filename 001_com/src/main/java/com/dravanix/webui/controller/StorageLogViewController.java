/*
 * Serves the admin storage log page. It fetches the newest "storage" log reference, resolves it to
 * a file and hands that file, the response and the download flag to the base log-view handler.
 * When that handler returns a model, the model gets system-wide quota data, a split of used space
 * between datarooms and users, and the storage-quota dirty flag before it is wrapped in a view. A
 * reference that cannot be resolved is logged, and the method returns null.
 */
package com.dravanix.webui.controller;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.content.ContentReferenceException;
import com.dravanix.content.ContentReferenceResolver;
import com.dravanix.content.IContentReference;
import com.dravanix.server.util.QuotaUtil;
import com.dravanix.service.IManagementService;
import com.dravanix.service.IQuotaService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.extern.log4j.Log4j2;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Log4j2
@Controller
@RequestMapping("webui/admin/storageLogView.html")
public class StorageLogViewController extends AbstractLogViewController {

	/**
	 * Model key under which the result of managementService.isStorageQuotaDirty is given to the
	 * view.
	 */
	private static final String STORAGE_QUOTA_DIRTY = "STORAGE_QUOTA_DIRTY";

	private final IConfigManager configManager;
	private final IQuotaService quotaService;
	private final MessageSource messageSource;
	private final IManagementService managementService;
	private final ContentReferenceResolver resolver;
	
	public StorageLogViewController(final LoadConfigService config, final IConfigManager configManager,
			final IQuotaService quotaService, final MessageSource messageSource, final IManagementService managementService,
			final ContentReferenceResolver resolver) {
		super(config);
		this.configManager = configManager;
		this.quotaService = quotaService;
		this.messageSource = messageSource;
		this.managementService = managementService;
		this.resolver = resolver;
	}

	@Override
	protected String logName() {
		// Passed to getLatestLog below, so this page always opens the newest log of the "storage"
		// kind.
		return "storage";
	}
	
	@GetMapping
	public ModelAndView handleRequestInternal(
			final HttpServletResponse response,
			@RequestParam(value = "download", required = false) final Optional<Boolean> downloadParam,
			final Locale locale) throws IOException {

		// Stays null if resolving the reference throws, so that case ends in the null return at
		// the bottom.
		Map<String, Object> model = null;
		IContentReference contentReference = managementService.getLatestLog(logName());
		try {
			// An absent download parameter counts as false.
			model = super.handleRequestInternal(response, resolver.resolveReferenceToFile(contentReference), downloadParam.orElse(false));
		} catch (ContentReferenceException e) {
			log.error("Can not open storage logfile {}", contentReference, e);
		}

		if(model != null) {
			// This call has to come before the arithmetic below. Those lines read
			// MODEL_USED_STORAGE_AS_LONG and MODEL_ASSIGNED_STORAGE_AS_LONG from the model and
			// unbox them as Long, so both keys must hold values by then.
			QuotaUtil.addQuotaInfoToModel(model, quotaService, configManager, messageSource, locale, "MODEL_SYSTEM", null);

			final long sizeOfDatarooms = quotaService.getCurrentSpaceUsedInSecuRoomsOnSystem();
			// User storage is whatever is used outside datarooms. For example, 10,000 used in
			// total with 4,000 in datarooms leaves 6,000 for users.
			final long sizeOfUsers = (Long) model.get("MODEL_USED_STORAGE_AS_LONG") - sizeOfDatarooms;

			// The split is stored against the assigned total so the view can set both parts in
			// relation to it.
			QuotaUtil.addStorageSplitToModel(model, sizeOfDatarooms, sizeOfUsers, (Long)model.get("MODEL_ASSIGNED_STORAGE_AS_LONG"));

			model.put(STORAGE_QUOTA_DIRTY, managementService.isStorageQuotaDirty());

			return new DRAVANIXModelAndView(this, model);
		}

		// Only reached when the reference could not be resolved or the base handler returned no
		// model.
		return null;
	}
	
}
