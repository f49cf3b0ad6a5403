/*
 * Checks that initMeterRegistry, asked for the "newRelic" registry with no account id or key set,
 * gives a LoggingMeterRegistry carrying JVM memory gauges. It also checks that ProtocolService's
 * pool-size gauge on that registry follows a protocol being constructed.
 */
package com.vallalor.connect.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.connect.generated.ProtocolServiceProtos;
import com.vallalor.connect.service.ProtocolService;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.logging.LoggingMeterRegistry;

import java.util.Map;

import org.junit.jupiter.api.Test;

public class GrpcServiceHelperTest
{
    @Test
    void metricsFallBackToTheLogWithJvmAndPoolGauges() throws Exception
    {
        // No New Relic id or key is set, so the logging registry stands in.
        MeterRegistry registry = GrpcServiceHelper.initMeterRegistry("newRelic", true, Tags.of("service", "test"));
        assertTrue(registry instanceof LoggingMeterRegistry);
        assertNotNull(registry.find("jvm.memory.used").gauge());
        assertNull(registry.find("jvm.memory.max").gauge());

        ProtocolService service = new ProtocolService();
        service.registerMeters(registry, Tags.empty());
        // The gauge reads the pool live: 0 before and 1 after constructing a JDBC protocol on an
        // in-memory H2 URL.
        assertEquals(0, registry.get("javaprotocolservice.protocolpool.size").gauge().value());
        service.constructProtocol(ProtocolServiceProtos.ProtocolType.JDBC, "jdbc:h2:mem:metrics", Map.of(), Map.of(":protocol-id", "1"));
        assertEquals(1, registry.get("javaprotocolservice.protocolpool.size").gauge().value());
        // The protocol is closed by the id that was passed as ":protocol-id" when it was
        // constructed.
        service.closeProtocol(1);
        registry.close();
    }
}
