/*
 * Abstracts one HTTP exchange in call order: create it with a method, URL and charset, then
 * configure it. Add headers, parameters or multipart parts, then connect. Read the status code and
 * body, and finally disconnect.
 */
package com.kakao.network;

import com.kakao.network.multipart.Part;

import java.io.IOException;

public interface INetwork {
    void create(String requestMethod, String url, String charset) throws IOException;
    void configure() throws IOException;
    void addHeader(String name, String value);
    void addParam(String name, String value);
    void addPart(Part part);
    void connect() throws IOException;
    int getStatusCode();
    byte[] readFully() throws IOException;
    void disconnect();
}
