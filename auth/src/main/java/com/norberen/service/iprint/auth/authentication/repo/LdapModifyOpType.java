/*
 * Lists three kinds of modify operation: add, remove or replace.
 */
package com.norberen.service.iprint.auth.authentication.repo;

public enum LdapModifyOpType {
	ADD, REMOVE, REPLACE
}
