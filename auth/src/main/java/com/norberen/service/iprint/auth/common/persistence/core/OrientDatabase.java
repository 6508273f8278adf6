/*
 * Manages the shared OrientDB connection pool that the repositories use. init creates the database
 * with two sequences when it is absent, then builds a partitioned pool, and bootUp calls init and
 * registers the entity classes of four model packages. db() returns the thread's current object
 * database when one is open; otherwise it acquires one from the pool, booting the pool first if it
 * is missing or closed. close() shuts the pool and every open storage, after which the next db()
 * call boots again.
 */
package com.norberen.service.iprint.auth.common.persistence.core;

import com.norberen.service.iprint.auth.common.config.AppConfigs;
import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.db.ODatabaseInternal;
import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.db.ODatabaseType;
import com.orientechnologies.orient.core.db.OPartitionedDatabasePool;
import com.orientechnologies.orient.core.db.OrientDBConfig;
import com.orientechnologies.orient.core.db.object.ODatabaseObject;
import com.orientechnologies.orient.core.entity.OEntityManager;
import com.orientechnologies.orient.core.metadata.sequence.OSequence;
import com.orientechnologies.orient.core.metadata.sequence.OSequenceLibrary;
import com.orientechnologies.orient.core.storage.OStorage;
import com.orientechnologies.orient.object.db.OObjectDatabaseTx;
import com.orientechnologies.orient.object.db.OrientDBObject;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OrientDatabase {

    private Logger log = LoggerFactory.getLogger(OrientDatabase.class);

    private AppConfigs appConfigs = AppConfigs.getInstance();

    /**
     * The field initializer reads the URL from the AppConfigs singleton before the constructor
     * body runs.
     */
    private final String dbUrl = appConfigs.getOrientDBAuthUrl();
    private final String username;
    private String password ;

    private OPartitionedDatabasePool partitionedDatabasePool;

    public OrientDatabase() {
        username = "root";
        password = "<DB_PASSWORD>";
    }

    public synchronized void init(int maxPoolSize) {

        notNull(dbUrl);
        notNull(username);
        notNull(password);

        createDBIfDoesNotExist();
        if (partitionedDatabasePool == null || partitionedDatabasePool.isClosed()) {

            // The processor count is passed as the maximum partition size and maxPoolSize as the
            // overall maximum; a pool is built only when none is open, so repeat init calls keep
            // the existing pool.
            partitionedDatabasePool = new OPartitionedDatabasePool(dbUrl,
                    username,
                    password,
                    Runtime.getRuntime().availableProcessors(),
                    maxPoolSize);

            log.debug("creating pool");
            if (partitionedDatabasePool == null) {
                log.warn("Unable to create database pool");
            }
        }
    }

    public OObjectDatabaseTx db() {
        ODatabaseInternal<?> db;
        // A database bound to this thread is reused while open, so nested calls on one thread
        // share a single handle.
        if (!ODatabaseRecordThreadLocal.instance().isDefined()) {
            db = openDatabase();
            log.trace("Acquired db from pool " + db.hashCode());
        } else {
            db = ODatabaseRecordThreadLocal.instance().get().getDatabaseOwner();
            if (db.isClosed()) {
                db = openDatabase();
                log.debug("Re-Opened db " + db.hashCode());
            } else {
                log.debug("Use existing db " + db.hashCode());
            }
        }
        // The cast assumes the thread's database owner is the object-database wrapper.
        return (OObjectDatabaseTx) db;
    }

    public void close() {
        log.trace("Shutting down Database pool...");
        if (partitionedDatabasePool != null && !partitionedDatabasePool.isClosed()) {
            partitionedDatabasePool.close();
            // shutting down Orient
            final Collection<OStorage> storages = Orient.instance().getStorages();
            for (final OStorage storage : storages) {
                if (!storage.isClosed()) {
                    storage.synch();
                    storage.close(true, false);
                }
            }
            log.trace("Database pool closed gracefully...");
        }
    }

    private OObjectDatabaseTx openDatabase() {
        if (partitionedDatabasePool == null || partitionedDatabasePool.isClosed()) {
            // bootUp calls init and then db(), and because the pool is open by then, this
            // recursion acquires from it rather than booting again.
            bootUp();
        }
        return new OObjectDatabaseTx(partitionedDatabasePool.acquire());
    }

    private void notNull(Object object) {
        notNull(object, "[Assertion failed] - this argument is required; it must not be null");
    }

    private void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public void bootUp() {
        // The pool is opened here before db() is called, so the openDatabase call inside db()
        // finds it ready.
        init(100);
        final OObjectDatabaseTx db = db();
        try {
            final OEntityManager em = db.getEntityManager();
            em.registerEntityClasses("com.norberen.service.iprint.auth.persistence.model");
            em.registerEntityClasses("com.norberen.service.iprint.auth.sync.persistence.model");
            em.registerEntityClasses("com.norberen.service.iprint.auth.azure.persistence.model");
            em.registerEntityClasses("com.norberen.service.iprint.auth.admin.persistence.model");
        } finally {
            db.close();
        }
    }

    private void createDBIfDoesNotExist() {
        OrientDBObject db = new OrientDBObject(dbUrl, username, password, OrientDBConfig.defaultConfig());

        // Takes the second slash-separated part, e.g. "remote:dbhost/authdb" splits into
        // ["remote:dbhost", "authdb"], giving "authdb".
        String dbName = dbUrl.split("/")[1]; // Extract the database name from the URL

        if (!db.exists(dbName)) {
            log.info("Database not present, creating database");
            db.create(dbName, ODatabaseType.PLOCAL); // Create the database using PLOCAL disk storage

            // Open the newly created database to update metadata
            ODatabaseObject databaseObject = db.open(dbName, username, password);
            // The sequences are created only when the database is first created, each ordered and
            // starting at 0.
            OSequenceLibrary sequenceLibrary = databaseObject.getMetadata().getSequenceLibrary();

            // Create sequences
            sequenceLibrary.createSequence("pidseq", OSequence.SEQUENCE_TYPE.ORDERED, new OSequence.CreateParams().setStart(0L));
            sequenceLibrary.createSequence("jidseq", OSequence.SEQUENCE_TYPE.ORDERED, new OSequence.CreateParams().setStart(0L));
            databaseObject.close();
        }
        db.close();
    }

}
