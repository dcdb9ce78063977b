/*
 * Test helpers that create a file entry in a delivery share over the REST file API through
 * MockMvc: request builds the call, and create performs it, expects 200 and reads the answer back
 * into a DTO.
 */
package com.dravanix;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.secumails.domain.delivery.infrastructure.FileNodePublicDTO;

import com.jayway.jsonpath.JsonPath;

import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Creates a file in a delivery share as the REST client does, through the file API.
 */
public final class DeliveryFiles {

    private DeliveryFiles() {
    }

    public static MockHttpServletRequestBuilder request(String shareUuid, String name, long contentLength) {
        // The name and length are put into the JSON text as they stand; lastModified is always 0.
        return post("/api/2/file/delivery/" + shareUuid).contentType(MediaType.APPLICATION_JSON).content("""
                {"file": {"name": "%s", "contentLength": %d, "lastModified": 0}}""".formatted(name, contentLength));
    }

    public static FileNodePublicDTO create(MockMvc mockMvc, String shareUuid, String name, long contentLength) throws Exception {
        String answer = mockMvc.perform(request(shareUuid, name, contentLength)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // contentLength goes through Number because JsonPath may hand back an Integer or a Long
        // depending on the value's size.
        return FileNodePublicDTO.builder().uuid(JsonPath.read(answer, "$.uuid")).name(JsonPath.read(answer, "$.name"))
                .contentLength(((Number) JsonPath.read(answer, "$.contentLength")).longValue())
                .totalSegments(JsonPath.read(answer, "$.totalSegments")).build();
    }
}
