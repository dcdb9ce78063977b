/*
 * What the user scans to set up an authenticator app: the otpauth URI that a QR code encodes.
 */
package com.dravanix.tfa.domain.app.model;

import java.net.URI;

import lombok.Value;

@Value
public class TotpQrCode {

    URI uri;
}
