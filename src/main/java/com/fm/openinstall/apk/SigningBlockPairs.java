/*
 * Two parallel lists keep each pair's id and value at the same index, which
 * ApkSigningInfo.getBlockBytes reads pair by pair.
 */
package com.fm.openinstall.apk;

import java.util.ArrayList;
import java.util.List;

/**
 * APK 签名块中的 ID-value 对，按文件中的顺序保存
 */
public class SigningBlockPairs {
    final List<Integer> ids = new ArrayList<>();
    final List<byte[]> values = new ArrayList<>();

    public void addPair(int id, byte[] value) {
        ids.add(id);
        values.add(value);
    }
}
