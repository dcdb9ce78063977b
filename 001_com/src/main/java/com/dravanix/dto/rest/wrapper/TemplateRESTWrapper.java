/*
 * REST answer holding one template: {"template": {"content": ...}}.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.TemplateREST;
import com.dravanix.model.rest.wrapper.DRAVANIXTemplateWrapper;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok adds the getter and setter; no constructor is declared, so Java's default no-argument one
 * is the only constructor.
 */
@Getter
@Setter
public class TemplateRESTWrapper implements DRAVANIXTemplateWrapper {

    private TemplateREST template;
}
