/*
 * Holder for the EOCD's own offset, the central directory offset and the comment bytes.
 */
package com.fm.openinstall.apk;

/**
 * Zip 文件的中央目录结束记录（EOCD）
 */
public class ZipEndRecord {
    public long eocdOffset;
    public long centralDirOffset;
    public byte[] comment;
}
