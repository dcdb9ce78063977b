/*
 * The server's connection to Microsoft Entra ID: the app registration its settings name (tenant,
 * client id and client secret). secretExpiry signs in as that app with the client-credentials
 * grant, reads the app's password credentials from Microsoft Graph and answers when the configured
 * secret expires. Entra and Graph are reached only through the two URL settings, with the server's
 * outbound HTTP client.
 */
package com.dravanix.integrations.microsoft.entra.application;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.application.OutboundHttpClientProvider;
import com.dravanix.integrations.microsoft.entra.model.SecretExpiry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.StreamSupport;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Each call to secretExpiry reads the settings anew and, only when all five are present, first
 * fetches an app-only token and then asks Graph with it. Both requests go through send, which
 * turns any status but 200 into an IllegalStateException and I/O failures into an
 * UncheckedIOException. Nothing is kept between calls: settings, HTTP client and token are all
 * fetched again each time.
 */
@Log4j2
@Component
@RequiredArgsConstructor
public class ManageEntraConnection {

    static final String TENANT_ID = "dravanix.integrations.microsoft.entra.tenant.id";
    static final String CLIENT_ID = "dravanix.integrations.microsoft.entra.client.id";
    static final String CLIENT_SECRET = "dravanix.integrations.microsoft.entra.client.secret";
    static final String LOGIN_URL = "dravanix.integrations.microsoft.entra.login.url";
    static final String GRAPH_URL = "dravanix.integrations.microsoft.graph.url";

    private final LoadConfigService loadConfigService;
    private final OutboundHttpClientProvider httpClients;

    /**
     * Empty while no connection is configured. Otherwise the expiry Graph lists for the configured
     * secret, which it recognises by its first three characters (Graph's "hint"); when several
     * credentials share the hint, the earliest expiry counts. Unknown when none matches.
     *
     * @throws IllegalStateException when Entra or Graph refuse a request
     * @throws UncheckedIOException when they cannot be reached
     */
    public Optional<SecretExpiry> secretExpiry() {
        // The ids and both URLs are trimmed; the secret is used exactly as stored, both in the
        // token request and for the hint.
        final String tenantId = loadConfigService.loadValueString(TENANT_ID).trim();
        final String clientId = loadConfigService.loadValueString(CLIENT_ID).trim();
        final String secret = loadConfigService.loadValueString(CLIENT_SECRET);
        // Only one trailing slash is dropped, so the scope graphUrl + "/.default" and the added
        // path segments join with a single slash.
        final String loginUrl = Strings.CS.removeEnd(loadConfigService.loadValueString(LOGIN_URL).trim(), "/");
        final String graphUrl = Strings.CS.removeEnd(loadConfigService.loadValueString(GRAPH_URL).trim(), "/");
        // Any setting that is empty or only whitespace counts as no connection configured, and the
        // method answers empty without making any HTTP call.
        if (StringUtils.isAnyBlank(tenantId, clientId, secret, loginUrl, graphUrl)) {
            return Optional.empty();
        }

        final OkHttpClient httpClient = httpClients.build();
        // The Graph request below sends this token as a bearer token, so a failure here ends the
        // method before Graph is asked.
        final String token = accessToken(httpClient, loginUrl, graphUrl, tenantId, clientId, secret);
        // Asks for graphUrl/v1.0/applications(appId='<client id>')?$select=passwordCredentials;
        // the query name is added pre-encoded, so the '$' stays literal.
        final HttpUrl applicationUrl = url(graphUrl).newBuilder()
                .addPathSegment("v1.0")
                .addPathSegment("applications(appId='" + clientId + "')")
                .addEncodedQueryParameter("$select", "passwordCredentials")
                .build();
        final JsonNode application = send(httpClient, new Request.Builder().url(applicationUrl)
                .header("Authorization", "Bearer " + token)
                .get(), "the app registration");

        // A secret shorter than three characters gives a hint of its full length.
        final String hint = StringUtils.left(secret, 3);
        // A missing passwordCredentials node iterates as empty, and a missing hint or endDateTime
        // reads as "" and drops out, so both cases end as unknown. Each end time becomes a
        // calendar day in the server's default zone, so an end just after midnight UTC lands on
        // the previous day in a zone west of UTC. A malformed endDateTime makes
        // OffsetDateTime.parse throw.
        final Optional<LocalDate> expiresOn = StreamSupport.stream(application.path("passwordCredentials").spliterator(), false)
                .filter(credential -> hint.equals(credential.path("hint").asString("")))
                .map(credential -> credential.path("endDateTime").asString(""))
                .filter(StringUtils::isNotBlank)
                .map(end -> OffsetDateTime.parse(end).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate())
                .min(Comparator.naturalOrder());
        if (expiresOn.isEmpty()) {
            log.warn("Microsoft Entra lists no expiry for the configured client secret of app {}", clientId);
        }
        // Once the connection is configured the answer is never empty: a match gives
        // SecretExpiry.on, and no match gives SecretExpiry.unknown.
        return Optional.of(expiresOn.map(SecretExpiry::on).orElseGet(SecretExpiry::unknown));
    }

    private String accessToken(final OkHttpClient httpClient, final String loginUrl, final String graphUrl, final String tenantId,
                               final String clientId, final String secret) {
        // With a client-credentials grant, a scope of the Graph URL plus /.default asks for the
        // app permissions already granted on Graph.
        final FormBody form = new FormBody.Builder()
                .add("grant_type", "client_credentials")
                .add("client_id", clientId)
                .add("client_secret", secret)
                .add("scope", graphUrl + "/.default")
                .build();
        // addPathSegments splits on '/', which gives loginUrl/<tenant id>/oauth2/v2.0/token.
        final HttpUrl tokenUrl = url(loginUrl).newBuilder()
                .addPathSegment(tenantId)
                .addPathSegments("oauth2/v2.0/token")
                .build();
        final JsonNode answer = send(httpClient, new Request.Builder().url(tokenUrl).post(form), "a token");
        // A missing access_token reads as "", so an answer without a token fails here and no empty
        // bearer token is ever sent.
        final String token = answer.path("access_token").asString("");
        if (token.isBlank()) {
            throw new IllegalStateException("Microsoft Entra answered the token request without an access token");
        }
        return token;
    }

    private static JsonNode send(final OkHttpClient httpClient, final Request.Builder request, final String what) {
        try (Response response = httpClient.newCall(request.build()).execute()) {
            // Any other status, other 2xx codes included, is refused without reading the body; the
            // try-with-resources still closes the response.
            if (response.code() != 200) {
                throw new IllegalStateException("Microsoft Entra answered " + response.code() + " when asked for " + what);
            }
            return JsonMapper.shared().readTree(response.body().string());
        } catch (IOException e) {
            throw new UncheckedIOException("Microsoft Entra could not be asked for " + what, e);
        }
    }

    private static HttpUrl url(final String setting) {
        // HttpUrl.parse answers null for anything that isn't a well-formed http or https URL.
        final HttpUrl url = HttpUrl.parse(setting);
        if (url == null) {
            throw new IllegalStateException("Not an http(s) URL: " + setting);
        }
        return url;
    }
}
