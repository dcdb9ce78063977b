/*
 * The transfer object of a disclaimer shown to a user: the user, the disclaimer's text, the hash
 * that identifies the text, its kind (login or download), its language and when it was accepted.
 * A DTO made with no arguments stands for "nothing to show".
 */
package com.dravanix.dto;

import com.dravanix.model.IDisclaimer;
import com.dravanix.model.IDisclaimerAcceptedDescriptor.DisclaimerType;
import com.dravanix.model.IUser;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DisclaimerDTO implements IDisclaimer {

    private IUser user;

    private String text;

    private String disclaimerHash;

    private DisclaimerType disclaimerType;

    private String language;

    private long acceptedDate;
}
