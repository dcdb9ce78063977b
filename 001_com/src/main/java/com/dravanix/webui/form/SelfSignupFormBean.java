/*
 * Lombok @Data form object that pairs a UserDTO with a kaptcha value. userField prefixes a field
 * name, so "email" becomes "user.email".
 */
package com.dravanix.webui.form;

import com.dravanix.dto.UserDTO;

import lombok.Data;

@Data
public class SelfSignupFormBean {
    public static final String KAPTCHA = "kaptcha";

    private static final String USER = "user";

    private UserDTO user;

    private String kaptcha;

    public static String userField(String field) {
        return USER + "." + field;
    }
}
