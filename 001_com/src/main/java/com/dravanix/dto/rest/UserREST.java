/*
 * A user as the REST API hands it out and takes it in. The DTO assembler fills it from the user
 * (dto-mappings.xml), and merges back only the account fields an administrator may change; the
 * user API adds licensing, lock and session fields on top. The password is only read from
 * requests, never written into an answer.
 */
package com.dravanix.dto.rest;

import com.dravanix.model.IUUIDAware;
import com.dravanix.model.rest.DRAVANIXUser;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;
import java.util.TreeSet;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class UserREST implements DRAVANIXUser, IUUIDAware {

    private String uuid;

    /**
     * The pseudonymous id the product improvement program knows the user by.
     */
    private String pipId;

    private String username;

    private String name;

    private String email;

    private String displayLabel;

    /**
     * "System", "Standard", "Submit" or "Anonymous", as User.computeUserType gives it.
     */
    private String userType;

    private String firstName;

    private String lastName;

    private String phone;

    private String company;

    private String position;

    private String language;

    private String signature;

    private int accountType;

    private int state;

    private Long createdDate;

    private long forceNewPasswordDate;

    /**
     * Null in a request leaves the user's value as it is.
     */
    private Boolean enabled;

    private boolean e2eEnabled;

    private boolean ldapUser;

    private boolean samlUser;

    /**
     * Null in a request leaves the user's value as it is.
     */
    private Boolean sendEmails;

    /**
     * Null in a request leaves the user's value as it is.
     */
    private Boolean pipEnabled;

    private Set<String> roleNames = new TreeSet<>();

    private Set<String> userGroupNames = new TreeSet<>();

    private boolean locked;

    private Long lockEnd;

    private String lockReason;

    private boolean inFirstLoginSession;

    private String secuPassGenerationSalt;

    private boolean secuPassChangeLocked;

    private boolean tfaRequiredForNewUsers;

    private boolean tfaObligated;

    private boolean securoomLicensed;

    private boolean secumailLicensed;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;

    public void addUserGroupName(String userGroupName) {
        if (userGroupNames == null) {
            userGroupNames = new TreeSet<>();
        }
        userGroupNames.add(userGroupName);
    }
}
