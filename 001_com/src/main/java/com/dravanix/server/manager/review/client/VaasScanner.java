/*
 * Scans content with a Verdict-as-a-Service (VaaS) cloud scanner over HTTP. A scan uploads the
 * content (POST {url}/files, answered 201 with its "sha256"), then fetches the report
 * (GET {url}/files/{sha256}/report, answered 200 with a "verdict" of Clean, Malicious, Pup or
 * Unknown and the "detection"); a hash lookup fetches the report alone. Each request carries the
 * share or file it is made for as tracestate "vaasrequestid".
 */
package com.dravanix.server.manager.review.client;

import com.dravanix.server.manager.review.MalwareScanError;
import com.dravanix.server.manager.review.MalwareScanResult;
import com.dravanix.server.manager.review.MalwareScanner;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.UUID;
import java.util.function.Function;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

@Log4j2
public class VaasScanner implements MalwareScanner
{
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    /**
     * Until the response starts, so it covers the upload of a file up to the maximum size.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(30);

    @Getter
    private final String providerName;
    private final String url;
    @Getter
    private final long maxFileSizeInBytes;
    private final HttpClient httpClient;
    @Getter
    private ScanStatus scanStatus = ScanStatus.IDLE;

    /**
     * @param url the scanner's base url, such as "https://vaas.example.com"
     */
    public VaasScanner(final String providerName, final String url, final long maxFileSizeInBytes)
    {
        this.providerName = providerName;
        this.url = Strings.CS.removeEnd(url, "/");
        this.maxFileSizeInBytes = maxFileSizeInBytes;
        this.httpClient = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();
    }

    @Override
    public MalwareScanResult scan(final InputStream content, final long contentLength,
        final UUID reference)
    {
        scanStatus = ScanStatus.SENDING;
        final HttpRequest upload = request("/files", reference)
            .header("Content-Type", "application/octet-stream")
            .POST(HttpRequest.BodyPublishers.fromPublisher(
                HttpRequest.BodyPublishers.ofInputStream(() -> content), contentLength))
            .build();
        return exchange(upload, reference, uploaded -> {
            if (uploaded.statusCode() != 201)
            {
                return statusError(uploaded);
            }
            return report(JsonMapper.shared().readTree(uploaded.body()).path("sha256").asString(""),
                reference);
        });
    }

    @Override
    public boolean supportsHashLookup()
    {
        return true;
    }

    @Override
    public MalwareScanResult lookUpHash(final String sha256, final UUID reference)
    {
        return report(sha256, reference);
    }

    @Override
    public void close()
    {
        httpClient.close();
    }

    private MalwareScanResult report(final String sha256, final UUID reference)
    {
        scanStatus = ScanStatus.AWAITING_VERDICT;
        final HttpRequest report = request("/files/" + sha256 + "/report", reference).GET().build();
        return exchange(report, reference, response -> {
            if (response.statusCode() != 200)
            {
                return statusError(response);
            }
            scanStatus = ScanStatus.DONE;
            return toResult(JsonMapper.shared().readTree(response.body()));
        });
    }

    private HttpRequest.Builder request(final String path, final UUID reference)
    {
        return HttpRequest.newBuilder(URI.create(url + path))
            .timeout(REQUEST_TIMEOUT)
            .header("Accept", "application/json")
            .header("tracestate", "vaasrequestid=" + reference);
    }

    /**
     * Sends the request and hands the response on; a host that can't be reached is retried on a
     * later run, any other failure is not.
     */
    private MalwareScanResult exchange(final HttpRequest request, final UUID reference,
        final Function<HttpResponse<String>, MalwareScanResult> handler)
    {
        try
        {
            final HttpResponse<String> response =
                httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            log.debug("VaaS answered {} to {} {} for {}", response.statusCode(), request.method(),
                request.uri(), reference);
            return handler.apply(response);
        }
        catch (ConnectException | HttpConnectTimeoutException e)
        {
            return new MalwareScanResult.Error(MalwareScanError.UNAVAILABLE, e);
        }
        catch (IOException | JacksonException e)
        {
            return new MalwareScanResult.Error(MalwareScanError.FAILED, e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return new MalwareScanResult.Error(MalwareScanError.UNAVAILABLE, e);
        }
    }

    /**
     * 429 and 503 ask to slow down, and 202 means the report is not ready yet; both are asked
     * again later, as are the gateway errors 502 and 504.
     */
    private static MalwareScanResult statusError(final HttpResponse<String> response)
    {
        final MalwareScanError error = switch (response.statusCode())
        {
            case 202, 429, 503 -> MalwareScanError.SLOW_DOWN;
            case 502, 504 -> MalwareScanError.UNAVAILABLE;
            default -> MalwareScanError.FAILED;
        };
        return new MalwareScanResult.Error(error, new IOException("VaaS answered "
            + response.statusCode() + " to " + response.request().method() + " "
            + response.request().uri() + ": " + StringUtils.abbreviate(response.body(), 200)));
    }

    private static MalwareScanResult toResult(final JsonNode report)
    {
        final String verdict = report.path("verdict").asString("");
        final String detection = report.path("detection").asString("");
        final String text = detection.isEmpty() ? verdict : verdict + " (" + detection + ")";
        return switch (verdict)
        {
            case "Clean" -> new MalwareScanResult.Success(text);
            case "Malicious", "Pup" -> new MalwareScanResult.VirusFound(text);
            case "Unknown" -> new MalwareScanResult.HashLookupInconclusive(text);
            default -> new MalwareScanResult.Error(MalwareScanError.FAILED,
                new IOException("VaaS answered an unknown verdict '" + verdict + "'"));
        };
    }
}
