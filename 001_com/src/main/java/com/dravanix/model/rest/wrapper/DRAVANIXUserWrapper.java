/*
 * A REST body that carries one user, both as the answer that shows it and as the request that
 * creates or updates it.
 */
package com.dravanix.model.rest.wrapper;

import com.dravanix.model.rest.DRAVANIXUser;

public interface DRAVANIXUserWrapper {

    DRAVANIXUser getUser();
}
