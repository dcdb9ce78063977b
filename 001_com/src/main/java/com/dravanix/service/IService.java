/*
 * Marks the interfaces of the server's services and managers, so they can be recognised and
 * handled as a group.
 */
package com.dravanix.service;

public interface IService {
}
