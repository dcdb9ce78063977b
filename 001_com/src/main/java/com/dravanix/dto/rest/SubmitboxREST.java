/*
 * A submit box as the REST API hands it out and takes it in. Its owner gets it filled by the DTO
 * assembler (dto-mappings.xml), with the random URL part that completes the box's address;
 * anonymous callers get only uuid, name, title, description, welcome message and the enabled
 * flag. Mapped back, only the name and the enabled flag reach the box.
 */
package com.dravanix.dto.rest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SubmitboxREST {

    private String uuid;

    private String name;

    private String title;

    private String description;

    private String welcomeMessage;

    private boolean enabled;

    private String randomUrlPart;
}
