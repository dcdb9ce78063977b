/*
 * REST body holding a submit box: {"submitbox": {...}, "settings": {...}, "error": {...}}. The
 * owner's answer carries the box with its settings, the public lookup the box with an error when
 * the box cannot be used; a change request carries the box. Unset parts are left out.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.ErrorREST;
import com.dravanix.dto.rest.SubmitboxREST;
import com.dravanix.dto.rest.SubmitboxSettingsREST;
import com.dravanix.model.rest.wrapper.DRAVANIXSubmitBoxWrapper;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubmitboxRESTWrapper implements DRAVANIXSubmitBoxWrapper {

    private SubmitboxREST submitbox;

    private SubmitboxSettingsREST settings;

    private ErrorREST error;

    public SubmitboxRESTWrapper(SubmitboxREST submitbox, SubmitboxSettingsREST settings) {
        this.submitbox = submitbox;
        this.settings = settings;
    }
}
