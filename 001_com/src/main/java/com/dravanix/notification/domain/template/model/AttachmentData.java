/*
 * The attachment section of a new-delivery mail: the first file's name and size, how many files
 * the delivery holds and, for more than one, a line naming how many more there are. Name and size
 * are empty where the attachments are to be hidden.
 */
package com.dravanix.notification.domain.template.model;

import lombok.Getter;

@Getter
public final class AttachmentData {

    private final TextField name;

    private final TextField size;

    /**
     * The "and n more" line, or null for a single file or hidden attachments.
     */
    private final TextField additionalCount;

    private final TextField count;

    private AttachmentData(TextField name, TextField size, TextField additionalCount, TextField count) {
        this.name = name;
        this.size = size;
        this.additionalCount = additionalCount;
        this.count = count;
    }

    public static AttachmentData from(TextField name, TextField size, TextField additionalCount, TextField count) {
        return new AttachmentData(name, size, additionalCount, count);
    }
}
