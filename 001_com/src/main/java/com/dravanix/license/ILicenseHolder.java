/*
 * Holds the licence the server currently runs under. getLicense never answers null: without an
 * installed licence it answers License.UNLICENSED.
 */
package com.dravanix.license;

public interface ILicenseHolder {

    License getLicense();
}
