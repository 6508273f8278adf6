/*
 * Starts the whole service on a random port and checks three things: the REST layer answers, the
 * local directory connection is ready, and the OrientDB database is open.
 */
package com.norberen.service.iprint.auth.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norberen.service.iprint.auth.common.ldap.LocalLdapRepo;
import com.norberen.service.iprint.auth.common.persistence.core.OrientDatabase;
import com.orientechnologies.orient.object.db.OObjectDatabaseTx;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Starts the auth service as MainApplication does, against the OrientDB server and the directory
 * stand-in that run.sh starts.
 */
@SpringBootTest(classes = MainApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MainApplicationTest {

	@Autowired
	TestRestTemplate rest;

	@Autowired
	LocalLdapRepo localLdapRepo;

	@Autowired
	OrientDatabase orientDatabase;

	@Test
	void startsConnectedToTheDirectoryAndTheDatabase() {
		// RestExceptionAdvisor answers every unhandled exception, an unknown path included.
		ResponseEntity<String> reply = rest.getForEntity("/iprintauth/none", String.class);
		// An unknown path raises NoResourceFoundException, which the advisor turns into a 500 that
		// names the exception in its body.
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, reply.getStatusCode());
		assertTrue(reply.getBody().contains("NoResourceFoundException"));
		assertTrue(localLdapRepo.isReady());
		OObjectDatabaseTx db = orientDatabase.db();
		// The database handle is closed in finally so it is released even if the name check fails.
		try {
			assertEquals("iprintauth", db.getName());
		} finally {
			db.close();
		}
	}
}
