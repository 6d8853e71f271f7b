/*
 * ORMLite data type that maps a Peer to a string column. Reading takes the column's string and
 * splits it on a colon into a Peer.Type name and an int id, the same shape Peer.toString produces.
 */
package com.ixrero.mtproto.vk.persistence.persister;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;

import java.sql.SQLException;

public class PeerPersister extends BaseDataType {

    /**
     * Column width that getDefaultWidth reports for this string type.
     */
    public static int DEFAULT_WIDTH = 1024;

    /**
     * ORMLite gets a persisterClass instance through its static getSingleton method, so this
     * instance and that method must stay.
     */
    private static final PeerPersister singleTon = new PeerPersister();

    public static PeerPersister getSingleton() {
        return singleTon;
    }

    private PeerPersister() {
        super(SqlType.STRING, new Class<?>[]{String.class});
    }

    protected PeerPersister(SqlType sqlType, Class<?>[] classes) {
        super(sqlType, classes);
    }


    @Override
    public int getDefaultWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultString) {
        return defaultString;
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        results.getString(columnPos);
        return results.getString(columnPos);
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        // Example: "CHAT:17" splits into "CHAT" and "17" and gives Peer(CHAT, 17). A type name
        // that is not an exact constant makes valueOf throw, and text with no colon makes parts[1]
        // throw.
        String value = ((String) sqlArg);
        String[] parts = value.split(":");

        return new Peer(Peer.Type.valueOf(parts[0]), Integer.valueOf(parts[1]));
    }
}
