/*
 * Sorts small FileData lists with AlphanumComparator and compares the joined names, checking that
 * type 0 orders names with digit runs by value and case ignored, type 4 reverses that, and the
 * size and type orders fall back to the name on ties.
 */
package com.velveza.aidata.phone.activity.local;

import static org.junit.Assert.assertEquals;

import com.velveza.aidata.phone.utility.adapter.module.FileData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AlphanumComparatorTest {

    private static FileData file(String name, Double size) {
        FileData data = new FileData();
        data.setName(name);
        if (size != null) {
            data.setSize(size);
        }
        return data;
    }

    /**
     * Returns the sorted names joined by single spaces, with no leading space.
     */
    private static String sorted(int sortType, FileData... files) {
        List<FileData> list = new ArrayList<FileData>(Arrays.asList(files));
        Collections.sort(list, new AlphanumComparator(sortType));
        StringBuilder names = new StringBuilder();
        for (FileData data : list) {
            names.append(names.length() == 0 ? "" : " ").append(data.getName());
        }
        return names.toString();
    }

    @Test
    public void namesOrderNumbersByValueIgnoringCase() {
        FileData[] files = {file("file10.txt", 1d), file("File2.txt", 1d), file("file1.png", 1d)};
        assertEquals("file1.png File2.txt file10.txt", sorted(0, files));
        // Type 4 yields exactly the reverse of type 0 here.
        assertEquals("file10.txt File2.txt file1.png", sorted(4, files));
    }

    @Test
    public void sizeAndTypeSortsFallBackToTheNameOnTies() {
        FileData[] files = {file("b.txt", 5d), file("a.txt", 5d), file("folder", null), file("c.png", 9d)};
        // A folder without a size counts as empty.
        assertEquals("folder a.txt b.txt c.png", sorted(2, files));
        assertEquals("c.png a.txt b.txt folder", sorted(6, files));
        // Type 1 puts the extensionless folder first, then png before txt, with a.txt before b.txt
        // by name.
        assertEquals("folder c.png a.txt b.txt", sorted(1, files));
    }
}
