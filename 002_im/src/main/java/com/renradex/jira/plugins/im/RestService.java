/*
 * Sends HTTP GET and POST requests and returns the response body parsed as a JSON object. Caller
 * headers are applied after the defaults, so a caller's Content-Type replaces the POST default. A
 * transport failure is not thrown. It returns an object with status 500 and the exception message
 * instead: as a number from getRequest and as a string from postRequest.
 */
package com.renradex.jira.plugins.im;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each call builds its own HTTP client, closed when the call ends, with fixed timeouts: 3 s to
 * connect, 2 s to get a pooled connection, 5 s between data packets.
 */
public class RestService {
    public static final Logger log = LoggerFactory.getLogger(RestService.class);

    /**
     * 通用Get方法
     *
     * @param url
     * @param headers
     * @return JsonObject
     */
    public JsonObject getRequest(String url, Map<String, String> headers) {
        log.debug("getRequest({}) HAS BEEN CALLED", url);
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(3000)//连接超时
                .setConnectionRequestTimeout(2000)//请求超时
                .setSocketTimeout(5000)//传输超时
                .build();

        HttpResponse response = null;
        // This object is only returned as-is when a failure occurs; on success it is replaced by
        // the parsed body.
        JsonObject jsonObject = new JsonObject();

        // The client is closed when the block ends, so the body must be read in full inside it.
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpGet get = new HttpGet(url);
            get.setConfig(requestConfig);
            // Null headers are allowed and simply mean that no extra headers are sent.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    get.setHeader(header.getKey(), header.getValue());
                }
            }
            JsonParser jsonParser = new JsonParser();

            response = client.execute(get);
            response.setHeader("Content-Type", "application/json");
            String json = EntityUtils.toString(response.getEntity());
            // A body that is not a JSON object, such as an array or an HTML error page, makes Gson
            // throw an unchecked exception. Neither catch clause handles it, so it reaches the
            // caller.
            jsonObject = jsonParser.parse(json).getAsJsonObject();
        } catch (ClientProtocolException ce) {
            log.error("FAILED TO GET " + url);
            log.error(ce.getMessage());
            // Status is stored as the number 500 here.
            jsonObject.addProperty("status", 500);
            jsonObject.addProperty("msg", ce.getMessage());
            ce.printStackTrace();
        } catch (IOException ie) {
            log.error("FAILED TO GET " + url);
            log.error(ie.getMessage());
            ie.printStackTrace();
            jsonObject.addProperty("status", 500);
            jsonObject.addProperty("msg", ie.getMessage());
        }

        return jsonObject;
    }
    /**
     * 通用POST方法
     *
     * @param url
     * @param headers
     * @return JsonObject
     */
    public JsonObject postRequest(String url, Map<String, String> headers, String data) {
        log.debug("RestService [HTTP] Thread = " + Thread.currentThread().getName());
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(3000)//连接超时
                .setConnectionRequestTimeout(2000)//请求超时
                .setSocketTimeout(5000)//传输超时
                .build();
        JsonObject jsonObject = new JsonObject();

        HttpPost post = new HttpPost(url);
        post.setConfig(requestConfig);
        // A Content-Type in the caller's headers overwrites this default, because setHeader
        // replaces any existing value.
        post.setHeader("Content-Type", "application/json;charset=utf-8");
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                post.setHeader(header.getKey(), header.getValue());
            }
        }
        // A null body sends the POST with no entity at all.
        if (data != null) {
            StringEntity entity = new StringEntity(data, ContentType.APPLICATION_JSON);
            post.setEntity(entity);
        }

        HttpResponse response = null;
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            JsonParser jsonParser = new JsonParser();
            response = client.execute(post);
            response.getEntity().getContent();
            String json = EntityUtils.toString(response.getEntity());
            // As in getRequest, a reply that is not a JSON object throws past both catch clauses.
            jsonObject = jsonParser.parse(json).getAsJsonObject();
        } catch (ClientProtocolException ce) {
            log.error("Faild to send message to " + url);
            // Status is the string "500" here, unlike the number that getRequest stores.
            jsonObject.addProperty("status", "500");
            jsonObject.addProperty("msg", ce.getMessage());
            ce.printStackTrace();
        } catch (IOException ie) {
            log.error("Faild to send message to " + url);
            jsonObject.addProperty("status", "500");
            jsonObject.addProperty("msg", ie.getMessage());
            ie.printStackTrace();
        }

        return jsonObject;
    }

}
