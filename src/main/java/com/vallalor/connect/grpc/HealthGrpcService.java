/*
 * Answers each gRPC health check with SERVING, whatever service the request names.
 */
package com.vallalor.connect.grpc;

import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.stub.StreamObserver;

/**
 * The gRPC health service: the server answers SERVING while it runs.
 */
public class HealthGrpcService extends HealthGrpc.HealthImplBase
{
    @Override
    public void check(HealthCheckRequest request, StreamObserver<HealthCheckResponse> responseObserver)
    {
        responseObserver.onNext(HealthCheckResponse.newBuilder()
                .setStatus(HealthCheckResponse.ServingStatus.SERVING).build());
        // One response, then completion, ends the unary call.
        responseObserver.onCompleted();
    }
}
