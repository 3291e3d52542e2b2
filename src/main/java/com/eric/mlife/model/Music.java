/*
 * Holds one track's name, singer and file path, set once in the constructor and only read
 * afterwards.
 */
package com.eric.mlife.model;

/**
 * 音乐文件：歌曲名称、歌手、文件路径
 */

public class Music {

    private String name;
    private String singer;
    private String path;

    public Music(String name, String singer, String path) {
        this.name = name;
        this.singer = singer;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getSinger() {
        return singer;
    }

    public String getPath() {
        return path;
    }
}
