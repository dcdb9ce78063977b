/*
 * Handles the admin page for adding a certificate. A GET renders the form with an empty bean
 * placed in the model; a POST binds the pasted PEM text into that bean, passes it to the SSL key
 * store service for saving and redirects to the certificate list, so reloading the list page does
 * not submit the certificate again.
 */
package com.dravanix.webui.controller;

import com.dravanix.security.ssl.DravanixSslKeyStoreService;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Controller
@RequestMapping("webui/admin/certificateInfo.html")
@RequiredArgsConstructor
public class CertificateInfoController {

	private final DravanixSslKeyStoreService dravanixSslKeyStoreService;

	/**
	 * The bound bean comes from the request parameters; the PEM text is handed on unchecked and
	 * any exception from the service leaves the request without the redirect.
	 */
	@PostMapping
	public ModelAndView onSubmit(@ModelAttribute("certificateInfoFormBean") CertificateFormBean submittedBean) {
		dravanixSslKeyStoreService.saveCertificatePemFormatted(submittedBean.getPemFormattedCertificate());
		return new ModelAndView("redirect:/webui/admin/listCertificates.html");
	}

	/**
	 * Returns the given ModelAndView so Spring uses the default view name for this path.
	 */
	@GetMapping
	public ModelAndView handleRequestInternal(ModelAndView modelAndView) {
		return modelAndView;
	}

	@ModelAttribute("certificateInfoFormBean")
	public CertificateFormBean loadCertificateFormBean() {
		return new CertificateFormBean();
	}

	@Data
	public static class CertificateFormBean implements Serializable {
		private static final long serialVersionUID = 1518999327310798636L;

		private String pemFormattedCertificate;
	}
}
