/*
 * Abstract base registered as a Spring service that implements only createUser, which always
 * returns null; subclasses supply every other RepositoryService method.
 */
package com.norberen.service.iprint.auth.sync.repository;

import com.norberen.service.iprint.auth.sync.common.User;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service("dbRepositoryService")
public abstract class DBRepositoryService implements RepositoryService {

	@Override
	public User createUser(Map user_attrs) {
		return null;
	}

}
