/*
 * Declares Group as a subclass of DirectoryObject with no members of its own.
 */
package com.norberen.service.iprint.auth.azure.model;

public class Group extends DirectoryObject {}
