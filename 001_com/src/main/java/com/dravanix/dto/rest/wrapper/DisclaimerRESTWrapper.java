/*
 * REST body holding one disclaimer: {"disclaimer": {...}}, both as the answer that shows it and as
 * the request that accepts it.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.DisclaimerREST;
import com.dravanix.model.rest.wrapper.DRAVANIXDisclaimerWrapper;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DisclaimerRESTWrapper implements DRAVANIXDisclaimerWrapper {

    private DisclaimerREST disclaimer;
}
