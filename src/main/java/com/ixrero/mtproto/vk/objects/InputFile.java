/*
 * Serializable description of an uploaded file in final fields: a long id, a part count, a name
 * and a checksum string, all stored without checks.
 */
package com.ixrero.mtproto.vk.objects;

import java.io.Serializable;

public class InputFile implements Serializable {
    private final long id;
    private final int parts;
    private final String name;
    private final String checksum;

    public InputFile(long id, int parts, String name, String checksum) {
        this.id = id;
        this.parts = parts;
        this.name = name;
        this.checksum = checksum;
    }

    public long getId() {
        return id;
    }

    public int getParts() {
        return parts;
    }

    public String getName() {
        return name;
    }

    public String getChecksum() {
        return checksum;
    }
}
