/*
 * The texts of a secure form in one language.
 */
package com.dravanix.model;

public interface ISecuFormTranslation extends IEntity {

    String getLanguage();

    String getMessages();
}
