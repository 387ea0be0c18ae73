// Replacement for the Box SDK class of this name, used by this project (a local folder stands for the Box
// account); written from this app's calls, not Box's SDK.
package com.box.boxjavalibv2.interfaces;

import com.box.boxjavalibv2.exceptions.BoxJSONException;

import java.io.InputStream;

/** The JSON parser contract that module.BoxBojectMapper implements. */
public interface IBoxJSONParser {
    String convertBoxObjectToJSONString(Object object) throws BoxJSONException;

    String convertBoxObjectToJSONStringQuietly(Object object);

    <T> T parseIntoBoxObject(InputStream stream, Class<T> type) throws BoxJSONException;

    <T> T parseIntoBoxObject(String json, Class<T> type) throws BoxJSONException;

    <T> T parseIntoBoxObjectQuietly(InputStream stream, Class<T> type);

    <T> T parseIntoBoxObjectQuietly(String json, Class<T> type);
}
