/*
 * Extends Jackson's ObjectMapper and implements Box's IBoxJSONParser. All six interface methods
 * return null without reading their arguments, so any Box conversion routed through this parser
 * yields null. The inherited Jackson mapping methods work unchanged.
 */
package com.velveza.aidata.phone.module;

import com.box.boxjavalibv2.exceptions.BoxJSONException;
import com.box.boxjavalibv2.interfaces.IBoxJSONParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;

public class BoxBojectMapper extends ObjectMapper implements IBoxJSONParser {
    @Override
    public String convertBoxObjectToJSONString(Object object) throws BoxJSONException {
        return null;
    }

    @Override
    public String convertBoxObjectToJSONStringQuietly(Object object) {
        return null;
    }

    @Override
    public <T> T parseIntoBoxObject(InputStream stream, Class<T> type) throws BoxJSONException {
        return null;
    }

    @Override
    public <T> T parseIntoBoxObject(String json, Class<T> type) throws BoxJSONException {
        return null;
    }

    @Override
    public <T> T parseIntoBoxObjectQuietly(InputStream stream, Class<T> type) {
        return null;
    }

    @Override
    public <T> T parseIntoBoxObjectQuietly(String json, Class<T> type) {
        return null;
    }
}
