/*
 * Persists one 256-byte key in the auth_key table, keyed by a value hashed from the key itself.
 * Both identifiers come from one pass in setGAB. It turns the big integer into a key array of
 * width 256, takes its SHA-1 digest, and reads two little-endian longs from it. The no-argument
 * constructor lets ORMLite build rows from query results; the other constructor fills every
 * column.
 */
package com.ixrero.mtproto.vk.persistence;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixrero.mtproto.service.newnetwork.other.Stuff;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "auth_key")
public class AuthKey {
    private static final Logger logger = LoggerFactory.getLogger(AuthKey.class);

    // Идентификатор ключа, формируется в setGAB на основе gab
    @DatabaseField(id = true)
    private long id;
    // Инициализируется в setGAB (на основе gab)
    @DatabaseField(columnName = "aux_hash")
    private long auxHash;
    @DatabaseField(columnName = "key", dataType = DataType.BYTE_ARRAY)
    private byte[] key;

    @DatabaseField(columnName = "dc_id", canBeNull = false)
    private int dcId;

    public AuthKey() {
    }

    public AuthKey(BigInteger gab, int dcId) {
        this.dcId = dcId;
        setGAB(gab);
    }

    public void setGAB(BigInteger gab) {
        this.key = Stuff.bigIntegerToBytesWithPadding(gab, 256);

        byte[] sha1 = Stuff.sha1(key);
        ByteBuffer sha1Buffer = ByteBuffer.wrap(sha1);
        // Little-endian order makes the first digest byte the lowest byte of each long, so auxHash
        // is built from digest bytes 0 to 7.
        sha1Buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Загрузка хэша вспомогательного ключа 64 бита
        this.auxHash = sha1Buffer.getLong();
        // Загрузка главного хеша ключа
        ((Buffer) sha1Buffer).position(12);
        // A SHA-1 digest is 20 bytes, so reading 8 bytes from offset 12 makes id the digest's last
        // 8 bytes; bytes 8 to 11 go into neither value. The cast to Buffer binds the call to
        // Buffer.position(int), which every runtime has, not the covariant ByteBuffer override
        // that older runtimes lack.
        this.id = sha1Buffer.getLong();
    }

    public long getId() {
        return id;
    }

    public byte[] getKey() {
        return key;
    }

    public long getAuxHash() {
        return auxHash;
    }

    public int getDcId() {
        return dcId;
    }
}
