/*
 * A REST request body whose command names an address.
 */
package com.dravanix.model.rest.wrapper;

import com.dravanix.model.rest.DRAVANIXAddress;

public interface DRAVANIXAddressWrapper {

    DRAVANIXAddress getCommand();
}
