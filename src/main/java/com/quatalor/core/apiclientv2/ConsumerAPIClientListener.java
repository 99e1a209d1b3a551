package com.quatalor.core.apiclientv2;

import com.quatalor.core.model.ModelBase;

/**
 * Hears how a consumer API call goes; called on the main thread, and only while onBeforeAPICallback says so.
 */
public interface ConsumerAPIClientListener {
    boolean onBeforeAPICallback();

    void onConsumerAPIData(int requestID, APIEndpoint endpoint, ModelBase model);

    void onConsumerAPIError(int requestID, APIEndpoint endpoint, ConsumerClientException error);

    void onConsumerAPICallProgressStart(int requestID, String stageName);

    void onConsumerAPICallProgressEnd(int requestID, ConsumerAPIResponse response);

    void onConsumerAPILog(int logLevel, String logMessage);
}
