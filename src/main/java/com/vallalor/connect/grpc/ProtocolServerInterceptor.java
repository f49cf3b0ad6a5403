/*
 * Gates incoming gRPC calls and copies caller identity headers into the gRPC Context. When the
 * tableau.auth.required system property is true, interceptCall compares the tableau-auth header
 * with the tableau.password property through constantTimeAreEqual and closes mismatching calls as
 * UNAUTHENTICATED. Accepted calls get the user, site, session and request headers placed under the
 * public Context keys, which the downstream handler can read while Contexts.interceptCall runs it.
 */
package com.vallalor.connect.grpc;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolServerInterceptor implements ServerInterceptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolServerInterceptor.class);

    /**
     * The -bin keys use the binary marshaller, so their values arrive as byte arrays, which
     * getBinaryHeader then treats as Base64 text and decodes once more.
     */
    private static final Metadata.Key<byte[]> HEADER_USER_BIN = Metadata.Key.of("tableau-user-bin", Metadata.BINARY_BYTE_MARSHALLER);
    private static final Metadata.Key<byte[]> HEADER_SITE_BIN = Metadata.Key.of("tableau-site-bin", Metadata.BINARY_BYTE_MARSHALLER);
    private static final Metadata.Key<String> HEADER_SESSION = Metadata.Key.of("tableau-session", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> HEADER_REQUEST = Metadata.Key.of("tableau-request", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> HEADER_AUTH = Metadata.Key.of("tableau-auth", Metadata.ASCII_STRING_MARSHALLER);
    public static final Context.Key<String> CONTEXT_USER = Context.key("user");
    public static final Context.Key<String> CONTEXT_SITE = Context.key("site");
    public static final Context.Key<String> CONTEXT_SESSION = Context.key("session");
    public static final Context.Key<String> CONTEXT_REQUEST = Context.key("request");

    /**
     * Base64-decodes the header bytes and reads the result as UTF-8; callers check containsKey
     * first, since a missing header gives null here. Bytes that are not valid Base64 make the
     * decoder throw IllegalArgumentException, which propagates out of interceptCall.
     */
    String getBinaryHeader(Metadata headers, Metadata.Key<byte[]> key) {
        final byte[] decoded = Base64.getDecoder().decode(headers.get(key));
        return new String(decoded, StandardCharsets.UTF_8);
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
            ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {

        // Authentication is checked only when requiresAuth is true; otherwise every call goes
        // straight to header extraction.
        if (requiresAuth() && !authenticated(headers)) {
            // The remote address attribute may be absent, hence the "unknown" fallback in the log
            // line.
            SocketAddress sourceAddress = call.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR);
            String sourceAddressString = sourceAddress == null ? "unknown" : sourceAddress.toString();
            LOGGER.warn("Failed authentication from {}.", sourceAddressString);
            call.close(
                    Status.UNAUTHENTICATED.withDescription("Missing service credentials."),
                    new Metadata()
            );

            // The call is already closed, so an empty listener is returned and the handler in next
            // is never started for it.
            return new ServerCall.Listener<ReqT>() {
                // no-op
            };
        }

        // Absent headers leave their context value as the empty string, so handlers see "" rather
        // than null for these four keys.
        String username = "", site = "", session = "", request = "";
        if (headers.containsKey(HEADER_USER_BIN)) {
            username = getBinaryHeader(headers, HEADER_USER_BIN);
        }
        if (headers.containsKey(HEADER_SITE_BIN)) {
            site = getBinaryHeader(headers, HEADER_SITE_BIN);
        }
        if (headers.containsKey(HEADER_SESSION)) {
            session = headers.get(HEADER_SESSION);
        }
        if (headers.containsKey(HEADER_REQUEST)) {
            request = headers.get(HEADER_REQUEST);
        }
        Context context = Context.current()
                                 .withValues(CONTEXT_USER, username,
                                             CONTEXT_SITE, site,
                                             CONTEXT_SESSION, session,
                                             CONTEXT_REQUEST, request);
        // Contexts.interceptCall attaches the new context while next starts the call and while its
        // listener callbacks run, which is when handlers can read CONTEXT_USER and the others.
        return Contexts.interceptCall(context, call, headers, next);
    }

    /**
     * Read on every call; Boolean.valueOf is true only for "true" in any letter case, and an unset
     * property gives null and so false, leaving authentication off.
     */
    private boolean requiresAuth() {
        return Boolean.valueOf(
                System.getProperty("tableau.auth.required")
        );
    }

    /**
     * The configured password and the "tableau-auth" header are compared as UTF-8 bytes. A missing
     * header becomes ""; a missing password property matches no header.
     */
    private boolean authenticated(Metadata headers) {
        final String password = System.getProperty("tableau.password");
        final String auth = Optional.ofNullable(
                headers.get(HEADER_AUTH)
        ).orElse("");

        // Example: with password property "abc" and header "abc", both byte arrays have length 3
        // and compare equal; with no password property the null array never matches the header's
        // non-null array, not even an empty one.
        return constantTimeAreEqual(password == null ? null : password.getBytes(StandardCharsets.UTF_8),
                                    auth.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return true if the two arrays are equal in constant time.
     */
    public static boolean constantTimeAreEqual(
            byte[] a,
            byte[] b) {

        // The same reference, including both arguments being null, counts as equal.
        if (a == b) {
            return true;
        }

        if (a == null
            || b == null) {
            return false;
        }

        // A length difference returns at once, so only the byte loop below runs independently of
        // where the contents differ.
        if (a.length != b.length) {
            return false;
        }

        // Every byte pair is XORed into nonEqual with no early exit; e.g. {1,2} against {1,3}
        // gives 0 then 2^3=1, so nonEqual ends as 1 and the result is false.
        int nonEqual = 0;
        for (int i = 0; i != a.length; i++) {
            nonEqual |= (a[i] ^ b[i]);
        }

        return nonEqual == 0;
    }

}
