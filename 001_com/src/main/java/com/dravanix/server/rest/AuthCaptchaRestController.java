/*
 * Maps /api/2/auth/captcha onto ICaptchaManager for REST clients whose login needs a captcha:
 * GET draws the challenge for the username as a JPEG, POST answers it. A right answer admits the
 * user's next login; a wrong one, or a user who needs no captcha, is refused with 400.
 */
package com.dravanix.server.rest;

import com.dravanix.server.manager.captcha.ICaptchaManager;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/2/auth/captcha")
@RequiredArgsConstructor
public class AuthCaptchaRestController {

    private final ICaptchaManager captchaManager;

    @GetMapping
    public void createCaptcha(@RequestParam("username") final String username, final HttpServletResponse response)
            throws IOException {
        final var image = captchaManager.createCaptcha(username);
        response.setContentType(MediaType.IMAGE_JPEG_VALUE);
        response.setHeader("Cache-Control", "no-store");
        ImageIO.write(image, "jpg", response.getOutputStream());
    }

    @PostMapping
    public void solveCaptcha(@RequestParam("username") final String username, @RequestParam("captcha") final String captcha) {
        captchaManager.solveCaptcha(username, captcha);
    }
}
