/*
 * Plain holder with one string per column of a mapping line. The setters store any value, null
 * included, without checks, and each field stays null until set, so the date and indexes remain
 * text.
 */
package com.landeren.sbridge;

/**
 * One line of router/mapping.txt: "date|index1|index2|kcv".
 */
public class MapBean {
    private String date;
    private String index1;
    private String index2;
    private String kcv;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getIndex1() {
        return index1;
    }

    public void setIndex1(String index1) {
        this.index1 = index1;
    }

    public String getIndex2() {
        return index2;
    }

    public void setIndex2(String index2) {
        this.index2 = index2;
    }

    public String getKcv() {
        return kcv;
    }

    public void setKcv(String kcv) {
        this.kcv = kcv;
    }
}
