package com.leo.privacyshare.fileclassify;

/**
 * A private album of classify_table.
 */
public class FileClassify {
    public int id;
    public String name;

    public FileClassify(String name) {
        this.name = name;
    }
}
