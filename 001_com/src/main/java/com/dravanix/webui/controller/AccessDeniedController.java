/*
 * The web UI page that tells a signed-in user a page is not open to them (/webui/accessDenied.html,
 * where the security chains send or forward such a request): the main template with the
 * access-denied body, which answers 403.
 */
package com.dravanix.webui.controller;

import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class AccessDeniedController {

    @RequestMapping("/webui/accessDenied.html")
    public DRAVANIXModelAndView accessDenied() {
        return new DRAVANIXModelAndView(this, Map.of());
    }
}
