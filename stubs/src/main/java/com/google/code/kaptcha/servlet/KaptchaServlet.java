/*
 * Stand-in for Kaptcha's image servlet on the jakarta servlet API: the served Kaptcha jar's servlet
 * extends the javax one, which the embedded Tomcat cannot run. Like the original it builds the
 * Kaptcha Producer from its init parameters, and on each GET draws a new text as a JPEG and keeps
 * the text (and the time) in the session under Kaptcha's session keys.
 */
package com.google.code.kaptcha.servlet;

import com.google.code.kaptcha.Producer;
import com.google.code.kaptcha.util.Config;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import javax.imageio.ImageIO;

public class KaptchaServlet extends HttpServlet {

    private transient Producer kaptchaProducer;

    /**
     * KAPTCHA_SESSION_KEY unless the kaptcha.session.key init parameter names another.
     */
    private String sessionKeyValue;

    private String sessionKeyDateValue;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // No disk cache for the image streams.
        ImageIO.setUseCache(false);
        Properties properties = new Properties();
        for (String name : Collections.list(config.getInitParameterNames())) {
            properties.put(name, config.getInitParameter(name));
        }
        Config kaptchaConfig = new Config(properties);
        this.kaptchaProducer = kaptchaConfig.getProducerImpl();
        this.sessionKeyValue = kaptchaConfig.getSessionKey();
        this.sessionKeyDateValue = kaptchaConfig.getSessionDate();
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Every image is new, so nothing may cache it.
        response.setDateHeader("Expires", 0);
        response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
        response.addHeader("Cache-Control", "post-check=0, pre-check=0");
        response.setHeader("Pragma", "no-cache");
        response.setContentType("image/jpeg");

        String captchaText = this.kaptchaProducer.createText();
        request.getSession().setAttribute(this.sessionKeyValue, captchaText);
        request.getSession().setAttribute(this.sessionKeyDateValue, new Date());

        BufferedImage image = this.kaptchaProducer.createImage(captchaText);
        ImageIO.write(image, "jpg", response.getOutputStream());
    }
}
