package com.velveza.aidata.phone.activity.local;

import com.velveza.aidata.phone.utility.adapter.module.FileData;

import java.util.Comparator;

/**
 * Orders files for the list's sort types: 0 name, 1 type (the text after the last dot), 2 size,
 * 3 modify time, ascending; 4 to 7 the same keys descending. Text compares ignoring case, with runs
 * of digits by their value, so "file2" comes before "file10". Equal keys fall back to the name.
 */
public class AlphanumComparator implements Comparator<FileData> {
    private final int mSortType;

    public AlphanumComparator(int sortType) {
        mSortType = sortType;
    }

    @Override
    public int compare(FileData f1, FileData f2) {
        int order;
        switch (mSortType % 4) {
            case 1:
                order = compareText(getType(f1.getName()), getType(f2.getName()));
                break;
            case 2:
                order = Double.compare(getSize(f1), getSize(f2));
                break;
            case 3:
                order = compareText(f1.getModifyTime(), f2.getModifyTime());
                break;
            default:
                order = compareText(f1.getName(), f2.getName());
                break;
        }
        if (mSortType >= 4) {
            order = -order;
        }
        if (order == 0 && mSortType % 4 != 0) {
            order = compareText(f1.getName(), f2.getName());
        }
        return order;
    }

    private static String getType(String name) {
        return name == null ? "" : name.substring(name.lastIndexOf(".") + 1);
    }

    private static double getSize(FileData file) {
        try {
            return file.getSize();
        } catch (NullPointerException e) {
            // A folder may carry no size at all: it counts as empty.
            return 0;
        }
    }

    private static int compareText(String s1, String s2) {
        if (s1 == null) s1 = "";
        if (s2 == null) s2 = "";
        int i = 0, j = 0;
        while (i < s1.length() && j < s2.length()) {
            String c1 = getChunk(s1, i);
            String c2 = getChunk(s2, j);
            i += c1.length();
            j += c2.length();
            int order;
            if (isDigit(c1.charAt(0)) && isDigit(c2.charAt(0))) {
                String n1 = stripZeros(c1);
                String n2 = stripZeros(c2);
                order = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
            } else {
                order = c1.compareToIgnoreCase(c2);
            }
            if (order != 0) {
                return order;
            }
        }
        return (s1.length() - i) - (s2.length() - j);
    }

    /** The run of digits, or of other characters, that starts at index. */
    private static String getChunk(String s, int index) {
        boolean digits = isDigit(s.charAt(index));
        int end = index + 1;
        while (end < s.length() && isDigit(s.charAt(end)) == digits) {
            end++;
        }
        return s.substring(index, end);
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static String stripZeros(String digits) {
        int k = 0;
        while (k < digits.length() - 1 && digits.charAt(k) == '0') {
            k++;
        }
        return digits.substring(k);
    }
}
