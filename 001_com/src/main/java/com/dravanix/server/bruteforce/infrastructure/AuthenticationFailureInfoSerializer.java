package com.dravanix.server.bruteforce.infrastructure;

import com.dravanix.server.info.AuthenticationFailureInfo;
import com.dravanix.server.security.persistence.SecurityStateSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

/**
 * Stores a brute-force failure chain in its Java serialized form, which keeps every counter and log info of the chain.
 * Reading accepts the chain's own classes only (and the Object[] an ArrayDeque reads its elements into).
 */
public class AuthenticationFailureInfoSerializer implements SecurityStateSerializer<AuthenticationFailureInfo> {

    private static final String FORMAT = "authfailure.v1";

    private static final ObjectInputFilter CHAIN_CLASSES_ONLY = ObjectInputFilter.Config.createFilter(
            AuthenticationFailureInfo.class.getName() + ";java.util.ArrayDeque;java.lang.String;java.lang.Object;!*");

    @Override
    public String format() {
        return FORMAT;
    }

    @Override
    public byte[] serialize(final AuthenticationFailureInfo value) {
        var bytes = new ByteArrayOutputStream();
        try (var out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    @Override
    public AuthenticationFailureInfo deserialize(final String entryKey, final byte[] payload) {
        try (var in = new ObjectInputStream(new ByteArrayInputStream(payload))) {
            in.setObjectInputFilter(CHAIN_CLASSES_ONLY);
            return (AuthenticationFailureInfo) in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
