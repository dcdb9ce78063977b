/*
 * REST answer holding a list of mails: {"mails": [...]}.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.model.rest.DRAVANIXMail;
import com.dravanix.model.rest.wrapper.DRAVANIXMailListWrapper;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MailRESTListWrapper implements DRAVANIXMailListWrapper {

    /**
     * Typed as the interface, so any DRAVANIXMail implementation can be listed; Jackson writes
     * each element through the getters of its runtime class.
     */
    private List<DRAVANIXMail> mails;
}
