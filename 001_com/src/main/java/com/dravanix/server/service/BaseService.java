/*
 * Common base of the server's service facades, which check the caller's authorities and hand each
 * call to a manager. It marks them as services.
 */
package com.dravanix.server.service;

import com.dravanix.service.IService;

public abstract class BaseService implements IService {
}
