/*
 * Storage usage and remaining quota of users and of the whole system, in bytes. Usage is
 * calculated on every call.
 */
package com.dravanix.service;

public interface IQuotaService extends IService {

    /**
     * Bytes the user may still store, clamped at 0, or -1 when neither the global nor the user's
     * group quota is limited.
     */
    Long getBytesAvailableForUser(String userUuid);

    /**
     * Bytes used system-wide: stored files, reserved and running uploads and SecuRoom files.
     */
    Long getCurrentSpaceUsedOnSystem();

    /**
     * Bytes taken by SecuRoom files of all users.
     */
    Long getCurrentSpaceUsedInSecuRoomsOnSystem();

    /**
     * Bytes taken by the user's SecuRoom files.
     */
    Long getCurrentSpaceUsedInSecuRooms(String userUuid);

    /**
     * Bytes used by the user with the given uuid.
     */
    Long getCurrentSpaceUsed(String userUuid);
}
