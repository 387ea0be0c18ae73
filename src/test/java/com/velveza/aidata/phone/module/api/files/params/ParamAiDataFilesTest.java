/*
 * Pins the query strings that ParamAiDataFiles builds. Each value is URL-encoded once with spaces
 * as %20, sort codes become a sort key and order, a null or empty filter is left out, and
 * getParentPath drops the last path segment. The sid "s+1" shows the encoding, because its plus
 * sign becomes %2B.
 */
package com.velveza.aidata.phone.module.api.files.params;

import static org.junit.Assert.assertEquals;

import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;

import org.junit.Test;

/** The rules every NAS request rests on: value encoding, sort codes, an omitted filter, parent paths. */
public class ParamAiDataFilesTest {

    private static Member member() {
        Member m = new Member(EnumMember.Type.Velveza);
        m.setSid("s+1");
        return m;
    }

    @Test
    public void valuesAreEncodedOnceWithSpacesAsPercent20() {
        // The slash becomes %2F, the space %20 and the # sign %23. Sort code 0 gives name in
        // ascending order.
        assertEquals("act=get_file_list&path=%2FPublic%2Fmy%20%23files&start=0&limit=100&sort=name&order=asc&sid=s%2B1",
                ParamAiDataFiles.getFileList(member(), "/Public/my #files", 0, 100, null, 0));
    }

    @Test
    public void sortCodesMapToKeyAndOrderAndAFilterIsSentOnlyWhenGiven() {
        // Sort code 7 gives date in descending order, and é is sent as its UTF-8 bytes %C3%A9.
        assertEquals("act=get_file_list&path=%2F&start=5&limit=10&filter=a%C3%A9&sort=date&order=desc&sid=s%2B1",
                ParamAiDataFiles.getFileList(member(), "/", 5, 10, "aé", 7));
        // An empty filter builds the same string as null. Code 99 builds the same sort as code 0.
        assertEquals(ParamAiDataFiles.getFileList(member(), "/", 0, 1, "", 0),
                ParamAiDataFiles.getFileList(member(), "/", 0, 1, null, 99));
    }

    @Test
    public void parentPathOfAnItem() {
        assertEquals("/Public/a", ParamAiDataFiles.getParentPath("/Public/a/b.txt"));
        // The parent of a top-level item is "/".
        assertEquals("/", ParamAiDataFiles.getParentPath("/Public"));
    }
}
