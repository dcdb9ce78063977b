/*
 * An upload through a submit box: an outside sender submits files to the box's owner.
 */
package com.dravanix.model.transfer;

import com.dravanix.model.ISubmitBox;
import com.dravanix.model.IUser;

public interface ISubmitTicket extends IUploadTicket {

    ISubmitBox getSubmitBox();

    void setSubmitBox(ISubmitBox submitBox);

    void setSender(IUser sender);

    /**
     * Forgets what the upload committed, so the submission can start again.
     */
    void reset();
}
