/*
 * ORMLite entity for the datacenter table that maps a data-center number to a hostname, IP address
 * and port. The primary key is a database-generated id that is separate from dcId, so nothing here
 * stops two rows from sharing one dcId. The no-argument constructor lets ORMLite build rows from
 * query results.
 */
package com.ixrero.mtproto.vk.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "datacenter")
public class DataCenter {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = "dc_id")
    private int dcId;
    @DatabaseField(columnName = "hostname")
    private String hostname;
    @DatabaseField(columnName = "ip_address")
    private String ipAddress;
    @DatabaseField(columnName = "port")
    private int port;

    public DataCenter() {
    }

    public DataCenter(int dcId, String hostname, String ipAddress, int port) {
        this.dcId = dcId;
        this.hostname = hostname;
        this.ipAddress = ipAddress;
        this.port = port;
    }

    public int getDcId() {
        return dcId;
    }

    public String getHostname() {
        return hostname;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }
}
