/*
 * Registers an empty Spring service bean that holds no state or behaviour.
 */
package com.norberen.service.iprint.management.security;

import org.springframework.stereotype.Service;

@Service
public class AccessManagementService {}
