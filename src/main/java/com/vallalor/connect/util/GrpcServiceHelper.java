/*
 * Static helpers for the gRPC service build the metrics registry, collect per-request logging
 * fields, and turn SQL and OData exceptions into gRPC errors. initMeterRegistry reads system
 * properties to choose between a logging registry and a NewRelic registry, and it can also bind
 * JVM memory and GC metrics. Both exception handlers pass the message through
 * formatExceptionMessageForResponse, so each error description they send is at most 1024
 * characters of ASCII, and codes travel in the response metadata.
 */
package com.vallalor.connect.util;

import com.vallalor.connect.grpc.ProtocolServerInterceptor;
import com.elverel.odata.ODataException;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;
import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.config.MeterFilter;
import io.micrometer.core.instrument.distribution.pause.NoPauseDetector;
import io.micrometer.core.instrument.logging.LoggingMeterRegistry;
import io.micrometer.core.instrument.logging.LoggingRegistryConfig;
import io.micrometer.newrelic.NewRelicConfig;
import io.micrometer.newrelic.NewRelicMeterRegistry;

import java.sql.SQLException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrpcServiceHelper
{
    final static Logger LOGGER =
        LoggerFactory.getLogger(GrpcServiceHelper.class); // logging

    /*
     * Metadata keys attached to error responses.
     */
    private static final Metadata.Key<String> s_keySQLState =
        Metadata.Key.of("sqlstate", Metadata.ASCII_STRING_MARSHALLER);
    /**
     * Holds the SQLException error code as a decimal string, and only handleSQLException sets it.
     */
    private static final Metadata.Key<String> s_keyVendorCode =
        Metadata.Key.of("vendorcode", Metadata.ASCII_STRING_MARSHALLER);
    /**
     * Holds the OData response code, and only handleODataException sets it, using "0" when the
     * code is null.
     */
    private static final Metadata.Key<String> s_keyResponseCode =
        Metadata.Key.of("responsecode", Metadata.ASCII_STRING_MARSHALLER);
    /*
     * System property for the metrics reporting interval in minutes.
     */
    private static final String TABLEAU_METRICS_INTERVAL_MINUTES =
        "tableau.metrics.interval.minutes";

    /*
     * System properties holding the NewRelic account id and API key
     */
    private static final String TABLEAU_NEWRELIC_ID =
        "tableau.newrelic.id";
    private static final String TABLEAU_NEWRELIC_API_KEY =
        "tableau.newrelic.apikey";

    /**
     * Initialize the metadata telemetry with either logging or newrelic
     */

    public static MeterRegistry initMeterRegistry(String meterType,
        boolean enableJVMMetrics, Tags tags)
    {
        MeterRegistry meterRegistry;
        // A missing property yields the default "-1", and the check below treats that as absent,
        // so a missing id or key sends the registry to logging even when meterType asks for
        // NewRelic.
        final String newRelicID = System.getProperty(TABLEAU_NEWRELIC_ID, "-1");
        final String newRelicKey = System.getProperty(TABLEAU_NEWRELIC_API_KEY, "-1");

        boolean noIdOrKeyFound = (newRelicID == "-1" || newRelicKey == "-1");

        // The warning is logged only when a non-logging type was asked for, since a logging
        // registry needs neither value.
        if (!meterType.equals("logging") && noIdOrKeyFound )
        {
            LOGGER.warn("Unable to retrieve {} or {}, fallback to logging.", TABLEAU_NEWRELIC_ID,TABLEAU_NEWRELIC_API_KEY );
        }

        if (meterType.equals("logging") || noIdOrKeyFound) {
            LoggingRegistryConfig config = new LoggingRegistryConfig()
            {
                @Override
                public Duration step()
                {
                    // The interval is read on each call to step, in minutes, and defaults to 5;
                    // for example "10" gives a ten-minute step, while a non-numeric value makes
                    // Long.valueOf throw NumberFormatException.
                    String interval = Optional
                        .ofNullable(System
                            .getProperty(TABLEAU_METRICS_INTERVAL_MINUTES))
                        .orElse("5");
                    return Duration.ofMinutes(Long.valueOf(interval));
                }

                @Override
                public String get(String key)
                {
                    // Other settings come from the library's default logging config.
                    return LoggingRegistryConfig.DEFAULT.get(key);
                }
            };

            meterRegistry = new LoggingMeterRegistry(config, Clock.SYSTEM);
        }
        else // NewRelic with id and key present
        {
            NewRelicConfig newRelicConfig = new NewRelicConfig()
            {
                @Override
                public String accountId() {
                    return newRelicID;
                }

                @Override
                public String apiKey() {
                    return newRelicKey;
                }

                @Override
                public String get(String k) {
                    // Returning null for every key leaves the other NewRelic settings at the
                    // library defaults.
                    return null;
                }

                @Override
                public Duration step() {
                    // Reads the same property as the logging step, but defaults to 1 minute when
                    // it is unset.
                    String interval = Optional
                            .ofNullable(System
                                    .getProperty(TABLEAU_METRICS_INTERVAL_MINUTES))
                            .orElse("1");
                    return Duration.ofMinutes(Long.valueOf(interval));
                };
            };
            meterRegistry = new NewRelicMeterRegistry(newRelicConfig, Clock.SYSTEM);
        }
        // NoPauseDetector turns off pause detection for timers in this registry.
        meterRegistry.config().pauseDetector(new NoPauseDetector());

        // Add JVM metrics
        if (enableJVMMetrics)
        {
            // The deny filters are added before the binders so that meters whose names begin with
            // jvm.memory.max, jvm.memory.committed or jvm.buffer are rejected as they register;
            // the given tags go on every JVM meter.
            meterRegistry.config()
                .meterFilter(MeterFilter.denyNameStartsWith("jvm.memory.max"));
            meterRegistry.config().meterFilter(
                MeterFilter.denyNameStartsWith("jvm.memory.committed"));
            meterRegistry.config()
                .meterFilter(MeterFilter.denyNameStartsWith("jvm.buffer"));
            new JvmMemoryMetrics(tags).bindTo(meterRegistry);
            new JvmGcMetrics(tags).bindTo(meterRegistry);
        }
        return meterRegistry;
    }

    /**
     * Builds a new map on each call from the gRPC context values that ProtocolServerInterceptor
     * set. A value that is empty or "-" is left out, and so is protocol id 0; for example, user
     * "-", site "s1" and id 0 give {site=s1}.
     */
    public static Map<String, String> getLoggingContext(long protocolId)
    {
        // add user name, site id, session id, protocol id, request id
        Map<String, String> ctx = new HashMap<>();
        String user = ProtocolServerInterceptor.CONTEXT_USER.get();
        String site = ProtocolServerInterceptor.CONTEXT_SITE.get();
        String session = ProtocolServerInterceptor.CONTEXT_SESSION.get();
        String request = ProtocolServerInterceptor.CONTEXT_REQUEST.get();
        if (!user.isEmpty() && !user.equals("-"))
        {
            ctx.put("user", user);
        }
        if (!site.isEmpty() && !site.equals("-"))
        {
            ctx.put("site", site);
        }
        if (!session.isEmpty() && !session.equals("-"))
        {
            ctx.put("sess", session);
        }
        if (!request.isEmpty() && !request.equals("-"))
        {
            ctx.put("req", request);
        }
        if (protocolId != 0)
        {
            ctx.put("protocol", Long.toString(protocolId));
        }
        return ctx;
    }

    public static String formatExceptionMessageForResponse(String msg)
    {
        if (null == msg)
        {
            return "";
        }

        final String formatted;
        // Example: a 1500-character message keeps only its first 1024 characters.
        if (msg.length() > 1024)
        {
            // this is a response message - just truncate
            formatted = msg.substring(0, 1024);
        }
        else
        {
            formatted = msg;
        }
        // replace non-ASCII characters
        StringBuilder sb = new StringBuilder(formatted);
        // Each char above 127 becomes '?', so "café" becomes "caf?"; a character outside the BMP
        // is two chars and becomes "??".
        for (int i = 0; i < sb.length(); i++)
        {
            if (sb.charAt(i) > 127)
            {
                sb.setCharAt(i, '?');
            }
        }
        return sb.toString();
    }

    public static void handleSQLException(StreamObserver<?> responseObserver,
        SQLException e)
    {
        Metadata metadata = new Metadata();
        String sqlstate = e.getSQLState();
        // A null SQLState is sent as "0" so the key is always present.
        metadata.put(s_keySQLState, (sqlstate != null) ? sqlstate : "0");
        metadata.put(s_keyVendorCode, Integer.toString(e.getErrorCode()));

        String msg = GrpcServiceHelper
            .formatExceptionMessageForResponse(e.getMessage());
        // Both handlers report Status.UNKNOWN, so callers tell the errors apart by their metadata
        // keys.
        Status status = Status.UNKNOWN.withDescription(msg);
        responseObserver.onError(status.asException(metadata));
    }

    public static void handleODataException(StreamObserver<?> responseObserver,
                                           ODataException e)
    {
        Metadata metadata = new Metadata();
        String responseCode = e.GetResponseCode();
        metadata.put(s_keyResponseCode, (responseCode != null) ? responseCode : "0");

        String msg = GrpcServiceHelper
                .formatExceptionMessageForResponse(e.getMessage());
        Status status = Status.UNKNOWN.withDescription(msg);
        responseObserver.onError(status.asException(metadata));
    }
}
