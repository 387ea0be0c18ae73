// Replacement for the Box SDK class of this name, used by this project (a local folder stands for the Box
// account); written from this app's calls, not Box's SDK.
package com.box.boxjavalibv2.requests.requestobjects;

import java.util.ArrayList;
import java.util.List;

/** Base of the request objects: the optional fields asked for. The local account always fills every field. */
public class BoxDefaultRequestObject {
    private final List<String> mFields = new ArrayList<String>();

    public BoxDefaultRequestObject addField(String field) {
        mFields.add(field);
        return this;
    }

    public List<String> getFields() {
        return mFields;
    }
}
