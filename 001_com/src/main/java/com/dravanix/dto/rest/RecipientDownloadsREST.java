/*
 * When one recipient of a mail downloaded it: the recipient's address and the commit times of
 * the recipient's finished downloads, as epoch milliseconds.
 */
package com.dravanix.dto.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class RecipientDownloadsREST {

    private String address;

    private List<Long> downloadTimes;
}
