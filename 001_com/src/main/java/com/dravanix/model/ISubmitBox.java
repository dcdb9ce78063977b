/*
 * A user's submit box: a public page through which anyone can send the user files.
 */
package com.dravanix.model;

public interface ISubmitBox extends IEntity {

    String getName();

    void setName(String name);

    String getTitle();

    String getDescription();

    String getWelcomeMessage();

    String getRecipientUuid();

    String getRandomUrlPart();

    void generateRandomUrlPart();

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
