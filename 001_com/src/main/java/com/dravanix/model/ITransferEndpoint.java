/*
 * One end of a transfer or a delivery: a user, or a share that files are uploaded into and
 * downloaded from. Callers show it by its address and name.
 */
package com.dravanix.model;

public interface ITransferEndpoint extends IEntity {

    String getAddress();

    String getName();
}
