/*
 * Opens the SQLite database through ORMLite, creates one table for each of six persisted types and
 * seeds data-center rows on creation. Which rows are seeded depends on the application mode:
 * production adds five data centers with ids 1 to 5 on port 443, testing adds one with id 2 on
 * port 80, and any other mode adds none. A rise in schema version drops every table and recreates
 * it empty, so stored keys, users, chats and messages are lost. Each DAO is created on first
 * request with an LRU object cache, and clearDatabase empties those caches after dropping tables.
 */
package com.ixrero.mtproto.vk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.LruObjectCache;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ixrero.mtproto.service.newnetwork.TelegramApplication;
import com.ixrero.mtproto.vk.persistence.AuthKey;
import com.ixrero.mtproto.vk.persistence.Chat;
import com.ixrero.mtproto.vk.persistence.DataCenter;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.Salt;
import com.ixrero.mtproto.vk.persistence.User;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "vk.db";
    /**
     * Raising this makes onUpgrade drop and recreate every table, discarding all stored rows.
     */
    private static final int DATABASE_VERSION = 2;
    private static final Logger logger = LoggerFactory.getLogger(DatabaseHelper.class);

    /**
     * Each DAO stays null until its getter first runs; clearDatabase treats null as nothing
     * cached.
     */
    private RuntimeExceptionDao<DataCenter, Integer> dataCenterDAO = null;
    private RuntimeExceptionDao<AuthKey, Long> authKeyDAO = null;
    private RuntimeExceptionDao<Salt, Integer> saltDAO = null;
    private RuntimeExceptionDao<User, Integer> userDAO = null;
    private RuntimeExceptionDao<Chat, Integer> chatDAO = null;
    private RuntimeExceptionDao<Message, Integer> messageDAO = null;


    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * A failure creating any table is logged and rethrown unchecked, so seeding never runs on a
     * half-built schema; the database argument is not used, which lets clearDatabase pass null.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, DataCenter.class);
            TableUtils.createTable(connectionSource, AuthKey.class);
            TableUtils.createTable(connectionSource, Salt.class);
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Chat.class);
            TableUtils.createTable(connectionSource, Message.class);
        } catch (SQLException e) {
            logger.error("error creating tables", e);
            throw new RuntimeException(e);
        }

        // Seeding goes through getDataCenterDAO, which also creates that DAO and its cache if they
        // do not exist yet.
        switch (TelegramApplication.applicationMode) {
            case PRODUCTION:
                getDataCenterDAO().create(new DataCenter(1, "", "173.240.5.1", 443));
                getDataCenterDAO().create(new DataCenter(2, "", "95.142.192.66", 443));
                getDataCenterDAO().create(new DataCenter(3, "", "174.140.142.6", 443));
                getDataCenterDAO().create(new DataCenter(4, "", "31.210.235.12", 443));
                getDataCenterDAO().create(new DataCenter(5, "", "116.51.22.2", 443));
                break;
            case TESTING:
                getDataCenterDAO().create(new DataCenter(2, "", "95.142.192.65", 80));
                break;
        }
    }

    /**
     * The check keeps a call with an equal or lower version from wiping data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            clearDatabase();
        }
    }

    /**
     * Drops the six tables, empties the DAO caches and reruns onCreate, leaving empty tables plus
     * the seeded data centers.
     */
    public void clearDatabase() {
        try {
            // Drops pass ignoreErrors as true, so a missing table is not an error; any
            // SQLException that still escapes is logged without its cause, and recreation goes
            // ahead anyway.
            TableUtils.dropTable(connectionSource, DataCenter.class, true);
            TableUtils.dropTable(connectionSource, AuthKey.class, true);
            TableUtils.dropTable(connectionSource, Salt.class, true);
            TableUtils.dropTable(connectionSource, User.class, true);
            TableUtils.dropTable(connectionSource, Chat.class, true);
            TableUtils.dropTable(connectionSource, Message.class, true);
        } catch (SQLException e) {
            logger.warn("error on drop tables");
        }
        // The DAOs' cached rows would outlive the dropped tables.
        for (RuntimeExceptionDao<?, ?> dao : new RuntimeExceptionDao<?, ?>[]{dataCenterDAO, authKeyDAO, saltDAO, userDAO, chatDAO, messageDAO}) {
            if (dao != null) {
                dao.clearObjectCache();
            }
        }
        onCreate(null, connectionSource);
    }

    @Override
    public void close() {
        super.close();
    }

    /**
     * Every getter follows one pattern: fetch the ORMLite runtime-exception DAO once, attach an
     * LRU cache of up to 50 objects, then reuse it.
     */
    public RuntimeExceptionDao<DataCenter, Integer> getDataCenterDAO() {
        if (dataCenterDAO == null) {
            dataCenterDAO = getRuntimeExceptionDao(DataCenter.class);
            dataCenterDAO.setObjectCache(new LruObjectCache(50));
        }
        return dataCenterDAO;
    }

    public RuntimeExceptionDao<User, Integer> getUserDAO() {
        if (userDAO == null) {
            userDAO = getRuntimeExceptionDao(User.class);
            userDAO.setObjectCache(new LruObjectCache(50));
        }
        return userDAO;
    }

    public RuntimeExceptionDao<AuthKey, Long> getAuthKeyDAO() {
        if (authKeyDAO == null) {
            authKeyDAO = getRuntimeExceptionDao(AuthKey.class);
            authKeyDAO.setObjectCache(new LruObjectCache(50));
        }
        return authKeyDAO;
    }

    public RuntimeExceptionDao<Chat, Integer> getChatDAO() {
        if (chatDAO == null) {
            chatDAO = getRuntimeExceptionDao(Chat.class);
            chatDAO.setObjectCache(new LruObjectCache(50));
        }
        return chatDAO;
    }

    /**
     * Messages get a cache of 100 objects, twice the size used for the other tables.
     */
    public RuntimeExceptionDao<Message, Integer> getMessageDAO() {
        if (messageDAO == null) {
            messageDAO = getRuntimeExceptionDao(Message.class);
            messageDAO.setObjectCache(new LruObjectCache(100));
        }
        return messageDAO;
    }

    public RuntimeExceptionDao<Salt, Integer> getSaltDAO() {
        if (saltDAO == null) {
            saltDAO = getRuntimeExceptionDao(Salt.class);
            saltDAO.setObjectCache(new LruObjectCache(50));
        }
        return saltDAO;
    }
}
