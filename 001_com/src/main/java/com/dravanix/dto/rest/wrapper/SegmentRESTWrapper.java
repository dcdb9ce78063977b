/*
 * Request body that commits a sent segment: {"segment": {"transferHash": ..., "transferLength": ...}}.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.model.rest.DRAVANIXSegment;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SegmentRESTWrapper {

    private DRAVANIXSegment segment;
}
