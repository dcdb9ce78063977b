/*
 * Request body of the password-protected licence update: {"licenseKey": ..., "password": ...}.
 */
package com.dravanix.dto.rest.wrapper;

public record LicenseAndPasswordRESTWrapper(String licenseKey, String password) {

    /**
     * Names neither value, as Spring logs request bodies at debug level through toString.
     */
    @Override
    public String toString() {
        return "LicenseAndPasswordRESTWrapper[licenseKey=***, password=***]";
    }
}
