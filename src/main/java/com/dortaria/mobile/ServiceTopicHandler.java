/*
 * Contract for a service-topic handler: connection, service data, type and typed requests.
 */
package com.dortaria.mobile;

public interface ServiceTopicHandler {

    DiffusionClientImpl getConnection();

    Message getServiceData();

    String getServiceType();

    String request(String requestType, TopicMessage message) throws APIException;

}
