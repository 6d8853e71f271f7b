/*
 * Maps a salt table row through ORMLite: the three-argument constructor fills a new row, and the
 * empty one lets ORMLite build the rows it reads.
 */
package com.ixrero.mtproto.vk.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A server salt with the time range in which it is valid.
 */
@DatabaseTable(tableName = "salt")
public class Salt {

    /**
     * Assigned by the database on create, so a new instance holds zero until it is written.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = "valid_since")
    private int validSince;

    @DatabaseField(columnName = "valid_until")
    private int validUntil;

    @DatabaseField
    private long salt;

    public Salt() {
    }

    public Salt(int validSince, int validUntil, long salt) {
        this.validSince = validSince;
        this.validUntil = validUntil;
        this.salt = salt;
    }
}
