/*
 * Gives entity repositories generic CRUD and query operations on an OrientDB object database for
 * one domain class. Each operation takes a handle from OrientDatabase.db(), wraps its work in
 * begin/commit, rolls back on failure and closes the handle in finally. Writes use optimistic
 * transactions, and save and saveAndGet retry up to five times on concurrent-update conflicts.
 * Reads detach their results so callers can use them after the handle closes. Every method except
 * findAll swallows errors and returns false, null, zero or an empty list, while findAll rethrows.
 * In several methods an OIOException closes the whole pool, and the next db() call boots it again.
 */
package com.norberen.service.iprint.auth.common.persistence.core;

import com.orientechnologies.common.concur.ONeedRetryException;
import com.orientechnologies.common.io.OIOException;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import com.orientechnologies.orient.core.tx.OTransaction;
import com.orientechnologies.orient.object.db.OObjectDatabaseTx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class OrientDBRepository<T> {

	@Autowired
	protected final OrientDatabase database;

	/**
	 * count, deleteAll and findAll use this to choose the class they act on.
	 */
	protected final Class<T> domainClass;

	protected static final Logger log = LoggerFactory.getLogger(OrientDatabase.class);

	public OrientDBRepository(OrientDatabase database, Class<T> domainClass) {
		this.database = database;
		this.domainClass = domainClass;
	}

	/**
	 * @return true when document was saved successfully
	 */
	public boolean save(T o) {
		if (o == null) {
			return false;
		}

		boolean result = false;
		// Only ONeedRetryException decrements this, so there are at most five attempts: conflicts
		// on all five take it from 5 to 0, the loop exits and false is returned.
		int maxRetries = 5;
		boolean retry = true;

		while (retry && maxRetries > 0) {
			final OObjectDatabaseTx db = database.db();
			try {
				db.begin(OTransaction.TXTYPE.OPTIMISTIC);
				// result is set before commit, but a failing commit lands in the generic catch,
				// which resets it to false.
				T resultobj = db.attachAndSave(o);
				if (resultobj != null) {
					result = true;
				}
				db.commit();
				retry = false;
			} catch (ONeedRetryException e) {
				// The retry goes round the loop with a fresh handle from database.db() and
				// attaches the same object again.
				log.info("Entity has been updated by parallel thread. Attempting to reload and save.");
				maxRetries--;
				result = false;
			}catch (Exception e) {
				log.warn("Failed to save the instance in Datastore. ", e);
				retry = false;
				result = false;
				db.rollback();
				// Closing the shared pool and storages means the next db() call goes through
				// openDatabase and bootUp.
				if (e instanceof OIOException) {
					log.warn("Network I/O error: Closing database connection...");
					database.close();
				}
			} finally {
				db.close();
			}
		}
		return result;
	}

	/**
	 * Works like save but returns the detached saved object, or null for a null argument, a
	 * failure that cannot be retried or five conflicts.
	 */
	public <S extends T> S saveAndGet(S o) {
		if (o == null) {
			return null;
		}

		S result = null;
		int maxRetries = 5;
		boolean retry = true;

		while (retry && maxRetries > 0) {
			final OObjectDatabaseTx db = database.db();
			try {
				db.begin(OTransaction.TXTYPE.OPTIMISTIC);
				result = db.attachAndSave(o);
				result = db.detachAll(result, true);
				db.commit();
				retry = false;
			} catch (ONeedRetryException e) {
				log.info("Entity has been updated by parallel thread. Attempting to reload and save.");
				maxRetries--;
				result = null;
			} catch (Exception e) {
				log.warn("Failed to save the instance in Datastore. ", e);
				retry = false;
				result = null;
				db.rollback();
				if (e instanceof OIOException) {
					log.warn("Network I/O error: Closing database connection...");
					database.close();
				}
			} finally {
				db.close();
			}
		}
		return result;
	}

	/**
	 * @return true when document was saved successfully
	 */
	public boolean saveAndFlush(T o) {
		return save(o);
	}

	public T findOne(String id) {
		if (id == null || id.isEmpty()) {
			return null;
		}

		T result = null;
		final OObjectDatabaseTx db = database.db();
		try {
			db.begin(OTransaction.TXTYPE.NOTX);
			// id must be a record id string that ORecordId can parse; a parse or load failure is
			// swallowed and null is returned.
			result = db.load(new ORecordId(id));
			result = db.detach(result, true);
			db.commit();
		} catch (Exception e) {
			db.rollback();
			if (e instanceof OIOException) {
				log.warn("Network I/O error: Closing database connection...");
				database.close();
			}
		} finally {
			db.close();
		}
		return result;
	}

	/**
	 * Loads the whole record through findOne, so a lookup error also reads as false.
	 */
	public boolean exists(String documentId) {
		return findOne(documentId) == null ? false : true;
	}

	public long count() {
		final OObjectDatabaseTx db = database.db();
		long count = 0;
		try {
			db.begin(OTransaction.TXTYPE.NOTX);
			// On error the count stays 0, which cannot be told apart from an empty class.
			count = db.countClass(domainClass);
			db.commit();
		} catch (Exception e) {
			db.rollback();

		} finally {
			db.close();
		}
		return count;
	}

	public void delete(String id) {
		if (id == null || id.isEmpty()) {
			return;
		}
		final OObjectDatabaseTx db = database.db();
		try {
			db.begin(OTransaction.TXTYPE.OPTIMISTIC);
			db.delete(new ORecordId(id));
			db.commit();
		} catch (Exception e) {
			log.warn("Failed to delete the instance in Datastore. ", e);
			db.rollback();
		} finally {
			db.close();
		}
	}

	public void delete(T o) {
		if (o == null) {
			return;
		}
		final OObjectDatabaseTx db = database.db();
		try {
			db.begin(OTransaction.TXTYPE.OPTIMISTIC);
			db.delete(o);
			db.commit();
		} catch (Exception e) {
			log.warn("Failed to delete the instance in Datastore. ", e);
			db.rollback();
		} finally {
			db.close();
		}
	}

	public void deleteAll() {
		final OObjectDatabaseTx db = database.db();
		try {
			db.begin(OTransaction.TXTYPE.OPTIMISTIC);
			// All deletes share one transaction, so a single failure rolls back every deletion
			// made here.
			for (T t : db.browseClass(domainClass)) {
				db.delete(t);

			}
			db.commit();

		} catch (Exception e) {
			log.warn("Failed to delete the instance in Datastore. ", e);
			db.rollback();
		} finally {
			db.close();
		}
	}

	public List<T> findAll() {
		List<T> result = new ArrayList<>();
		final OObjectDatabaseTx db = database.db();
		try {
			db.begin(OTransaction.TXTYPE.NOTX);

			// Fetch plan *:-1 loads linked records to unlimited depth before each entity is
			// detached.
			for (T entity : db.browseClass(domainClass).setFetchPlan("*:-1")) {
				result.add(db.detachAll(entity, true));
			}
			db.commit();
			return result;
		} catch (Exception e) {
			log.warn("Failed to get the instances from Datastore. ", e);
			db.rollback();
			if (e instanceof OIOException) {
				log.warn("Network I/O error: Closing database connection...");
				database.close();
			}
			// Unlike the other reads, the exception is rethrown after the rollback; finally still
			// closes the handle.
			throw e;
		} finally {
			db.close();
		}
	}

	public List<T> query(final OSQLSynchQuery<T> query, Object... arguments) {
		List<T> result = new ArrayList<>();
		final OObjectDatabaseTx db = database.db();
		try {
			db.begin(OTransaction.TXTYPE.NOTX);
			// On failure the list collected so far is returned, which is empty if the query itself
			// failed.
			List<T> entities = db.query(query.setFetchPlan("*:-1"), arguments);
			if (entities != null && !entities.isEmpty()) {
				for (T entity : entities) {
					result.add(db.detachAll(entity, true));
				}
			}

			db.commit();
		} catch (Exception e) {
			db.rollback();
			if (e instanceof OIOException) {
				log.warn("Network I/O error: Closing database connection...");
				database.close();
			}
		} finally {
			db.close();
		}
		return result;
	}

	public T queryOne(final OSQLSynchQuery<T> query, Object... arguments) {
		if (query == null) {
			return null;
		}

		T entity = null;
		final OObjectDatabaseTx db = database.db();
		try {
			db.begin(OTransaction.TXTYPE.NOTX);
			List<T> entities = db.query(query.setFetchPlan("*:-1"), arguments);
			if (entities != null && !entities.isEmpty()) {
				Iterator<T> iterator = entities.iterator();
				// Only the first result is detached and returned; any others are ignored.
				entity = iterator.next();
				entity = db.detachAll(entity, true);

			}
			db.commit();
		} catch (Exception e) {
			db.rollback();
			if (e instanceof OIOException) {
				log.warn("Network I/O error: Closing database connection...");
				database.close();
			}
		} finally {
			db.close();
		}

		return entity;
	}

	public List<String> queryDistinct(final OSQLSynchQuery<String> query, String queryFieldName, Object... arguments) {
		// Bad arguments give null, while query failures give an empty list.
		if (query==null || queryFieldName==null || queryFieldName.isEmpty()) {
			return null;
		}

		List<String> result = new ArrayList<>();
		final OObjectDatabaseTx db = database.db();
		try {
			db.begin(OTransaction.TXTYPE.NOTX);
			List<ODocument> documents = db.query(query, arguments);
			if (documents != null && !documents.isEmpty()) {
				String name;
				for (ODocument oDocument : documents) {
					 // Each result is read as a document and the named field is taken from it;
					 // null or empty values are skipped, and no duplicates are removed here beyond
					 // what the query does.
					 name = oDocument.field(queryFieldName);
					if (name!=null && !name.isEmpty())
						result.add(name);
				}
			}
			db.commit();
		} catch (Exception e) {
			db.rollback();
		} finally {
			db.close();
		}

		return result;
	}
}
