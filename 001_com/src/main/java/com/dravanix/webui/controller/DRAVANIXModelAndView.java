/*
 * The model and view of every web UI page: the view is always the main template, which frames
 * the page and includes its body. The controller that builds it is named for the page it serves;
 * which body the template includes is decided by the navigation entry of the request.
 */
package com.dravanix.webui.controller;

import java.util.Map;

import org.springframework.web.servlet.ModelAndView;

public class DRAVANIXModelAndView extends ModelAndView {

    /**
     * Forwarded to as a plain resource path; the precompiled template servlet answers it.
     */
    public static final String MAIN_TEMPLATE = "/webui/templates/main.jsp";

    public DRAVANIXModelAndView(Object controller, String modelName, Object modelObject) {
        super(MAIN_TEMPLATE, modelName, modelObject);
    }

    public DRAVANIXModelAndView(Object controller, Map<String, ?> model) {
        super(MAIN_TEMPLATE, model);
    }
}
