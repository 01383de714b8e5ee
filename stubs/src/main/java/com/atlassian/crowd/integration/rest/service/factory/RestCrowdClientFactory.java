// Jira stand-in: Crowd's REST client factory. The stand-in has no Crowd server, so no client can be made.
package com.atlassian.crowd.integration.rest.service.factory;

import com.atlassian.crowd.service.client.CrowdClient;

public class RestCrowdClientFactory {
    public CrowdClient newInstance(String url, String applicationName, String applicationPassword) {
        throw new UnsupportedOperationException("The Jira stand-in has no Crowd server (" + url + ")");
    }
}
