package com.fm.openinstall.apk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * APK 的签名块，或无签名块时 EOCD 的注释
 */
public class ApkSigningInfo {
    /**
     * Stays -1 when the file has no signing block.
     */
    private long blockOffset = -1;
    private SigningBlockPairs pairs;
    private ZipEndRecord eocd;

    public ApkSigningInfo(ZipEndRecord eocd) {
        this.eocd = eocd;
    }

    public ApkSigningInfo(long blockOffset, SigningBlockPairs pairs, ZipEndRecord eocd) {
        this.blockOffset = blockOffset;
        this.pairs = pairs;
        this.eocd = eocd;
    }

    /**
     * The block's pairs in its own format (uint64 length of id and value, uint32 id, value), in
     * file order; without a block, the EOCD comment; null where there is neither.
     */
    public byte[] getBlockBytes() {
        if (pairs == null) {
            return eocd == null ? null : eocd.comment;
        }
        // Each pair takes 8 bytes of length, 4 of id and its value. An 11-byte value gives 23
        // bytes.
        int size = 0;
        for (byte[] value : pairs.values) {
            size += 8 + 4 + value.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < pairs.ids.size(); i++) {
            byte[] value = pairs.values.get(i);
            // The length counts the id and the value but not itself: 4 + 11 = 15 for an 11-byte
            // value.
            buffer.putLong(4 + value.length);
            buffer.putInt(pairs.ids.get(i));
            buffer.put(value);
        }
        return buffer.array();
    }
}
