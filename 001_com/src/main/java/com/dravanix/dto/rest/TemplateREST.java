/*
 * A template's text as the REST API hands it out.
 */
package com.dravanix.dto.rest;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TemplateREST {

    private String content;
}
